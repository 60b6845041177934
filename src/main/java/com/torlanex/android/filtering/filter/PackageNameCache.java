package com.torlanex.android.filtering.filter;

import androidx.annotation.Nullable;

import com.torlanex.corelibs.network.Protocol;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers which package last connected to a destination over a protocol, to guess the owner of
 * the next such connection (where the owner cannot be looked up quickly).
 */
public final class PackageNameCache {

    private static final int MAX_ENTRIES = 1000;

    private static final PackageNameCache instance = new PackageNameCache();

    private final Map<String, String> packageByDestination = new LinkedHashMap<String, String>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    private PackageNameCache() {
    }

    public static PackageNameCache getInstance() {
        return instance;
    }

    /**
     * @return the package that last connected to the destination, or null
     */
    @Nullable
    public synchronized String guessPackageName(Protocol protocol, InetSocketAddress dstAddress) {
        return packageByDestination.get(key(protocol, dstAddress));
    }

    /**
     * Remembers the package of a connection.
     */
    public synchronized void put(String packageName, Protocol protocol, InetSocketAddress dstAddress) {
        if (packageName != null) {
            packageByDestination.put(key(protocol, dstAddress), packageName);
        }
    }

    private static String key(Protocol protocol, InetSocketAddress dstAddress) {
        return protocol + "/" + dstAddress;
    }
}
