package com.torlanex.filter;

import java.util.EnumSet;

/**
 * Content types that the rules can apply for
 */
public enum ResourceType {
    /**
     * ANY has no bit, so it only stands for an empty mask and never matches a set bit.
     */
    ANY(0),
    OTHER(1),
    IMAGE(1 << 1),
    SCRIPT(1 << 2),
    STYLESHEET(1 << 3),
    OBJECT(1 << 4),
    XML_HTTP_REQUEST(1 << 5),
    MEDIA(1 << 6),
    FONT(1 << 7),
    DOCUMENT(1 << 8),
    WEBSOCKET(1 << 9),
    PING(1 << 10);

    private final int flagValue;

    ResourceType(int flagValue) {
        this.flagValue = flagValue;
    }

    /**
     * Returns the first ResourceType whose bit is set in the mask, or ANY for an empty mask.
     */
    public static ResourceType fromMask(int mask) {
        if (mask == 0) {
            return ResourceType.ANY;
        }
        // values() runs in declaration order, so the lowest set bit wins; mask 6 (IMAGE | SCRIPT)
        // gives IMAGE.
        for (ResourceType t : ResourceType.values()) {
            if ((t.flagValue & mask) != 0) {
                return t;
            }
        }
        // Reached only when every set bit lies above PING, for example mask 2048 (1 << 11).
        throw new IllegalArgumentException("fromMask() was given unknown mask " + mask);
    }

    /**
     * Converts EnumSet of ResourceType into single int mask.
     */
    public static int getMask(EnumSet<ResourceType> types) {
        // An empty set, or one holding only ANY, gives 0.
        int result = 0;
        for (ResourceType t : types) {
            result |= t.getFlagValue();
        }
        return result;
    }

    /**
     * Converts the mask which contains any number of bits into EnumSet of ResourceType.
     */
    public static EnumSet<ResourceType> toEnumSet(int mask) {
        EnumSet<ResourceType> result = EnumSet.noneOf(ResourceType.class);
        for (ResourceType t : ResourceType.values()) {
            // ANY is skipped, so mask 0 yields an empty set and a round trip through getMask drops
            // ANY.
            if (t.flagValue == 0) {
                continue;
            }
            // Bits with no matching type are ignored here rather than rejected.
            if ((t.flagValue & mask) != 0) {
                result.add(t);
            }
        }
        return result;
    }

    public final int getFlagValue() {
        return flagValue;
    }
}
