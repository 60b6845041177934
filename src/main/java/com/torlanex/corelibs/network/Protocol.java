package com.torlanex.corelibs.network;

import java.util.HashMap;
import java.util.Map;

/**
 * Protocol of a connection as the native stack and proxy detect it.
 */
public enum Protocol {
    TCP(0),
    UDP(1),
    HTTP1(2),
    HTTP2(3),
    TLS(4),
    GQUIC(5),
    IQUIC(6),
    STUN_TURN(7);

    private static final Map<Integer, Protocol> BY_CODE = new HashMap<>();

    static {
        for (Protocol protocol : values()) {
            BY_CODE.put(protocol.code, protocol);
        }
    }

    private final int code;

    Protocol(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The protocol of a native code; unknown codes throw IllegalArgumentException.
     */
    public static Protocol getByCode(int code) {
        Protocol protocol = BY_CODE.get(code);
        if (protocol == null) {
            throw new IllegalArgumentException("Invalid protocol code " + code);
        }
        return protocol;
    }
}
