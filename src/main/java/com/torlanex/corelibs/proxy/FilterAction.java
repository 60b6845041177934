/*
 * Four filtering outcomes, each with a fixed integer code from 0 to 3. Codes are decoded through a
 * static map filled once at class initialization.
 */
package com.torlanex.corelibs.proxy;

import java.util.HashMap;
import java.util.Map;

public enum FilterAction {
    DEFAULT(0),
    BYPASS(1),
    BYPASS_HTTPS(2),
    REJECT(3);

    private static final Map<Integer, FilterAction> map = new HashMap<>();
    static {
        for(FilterAction action : values()) {
            map.put(action.getCode(), action);
        }
    }

    FilterAction(int code) {
        this.code = code;
    }

    /**
     * Throws IllegalArgumentException for any code outside 0 to 3; for example, 4 fails.
     */
    public static FilterAction getByCode(int rawValue) {
        FilterAction value = map.get(rawValue);
        if(value == null) {
            throw new IllegalArgumentException("Invalid filter action code " + rawValue);
        }
        return value;
    }

    public final int getCode() {
        return code;
    }

    private final int code;
}
