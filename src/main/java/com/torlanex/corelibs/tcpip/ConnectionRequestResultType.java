package com.torlanex.corelibs.tcpip;

import java.util.HashMap;
import java.util.Map;

/**
 * Connection request processing result type.
 */
public enum ConnectionRequestResultType {

    /**
     * Close connection (TCP: send RST packet, UDP: soft close)
     */
    REJECT(1),

    /**
     * Proxy the connection to the specified address.
     */
    REDIRECT(2),

    /**
     * Bypass connections directly (local client <=> remote server).
     */
    BYPASS(3),

    /**
     * Silently drop all packets from the established connection.
     */
    DROP(4);

    /**
     * Maps numeric codes to constants. The map is filled once in the static block below.
     */
    private static final Map<Integer, ConnectionRequestResultType> valueByCode;

    static {
        // values() works here because the enum constants are constructed before this static block
        // runs.
        valueByCode = new HashMap<Integer, ConnectionRequestResultType>();
        for (ConnectionRequestResultType type : values()) {
            valueByCode.put(type.code, type);
        }
    }

    private final int code;
    ConnectionRequestResultType(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    public static ConnectionRequestResultType getByCode(int code) {
        // Returns null for any code with no constant, for example 0 or 5.
        return valueByCode.get(code);
    }
}
