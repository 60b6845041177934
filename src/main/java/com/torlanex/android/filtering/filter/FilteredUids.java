package com.torlanex.android.filtering.filter;

import android.os.Process;

import com.torlanex.corelibs.proxy.ConnectionInfo;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/**
 * The system uids whose connections are counted as the pseudo package "com.torlanex.system".
 */
public final class FilteredUids {

    /**
     * Pseudo package of the system connections.
     */
    public static final String SYSTEM_PACKAGE = "com.torlanex.system";

    private static final List<Integer> UIDS = Arrays.asList(Process.SYSTEM_UID, Process.PHONE_UID);

    private FilteredUids() {
    }

    /**
     * @return the system uids
     */
    public static Iterable<Integer> getUids() {
        return UIDS;
    }

    /**
     * @return true if the uid is one of the system uids
     */
    public static boolean contains(int uid) {
        return UIDS.contains(uid);
    }

    /**
     * @return the info of a system connection between these addresses
     */
    public static ConnectionInfo systemConnectionInfo(InetSocketAddress srcAddress, InetSocketAddress dstAddress) {
        return new ConnectionInfo(srcAddress, dstAddress, Process.SYSTEM_UID, SYSTEM_PACKAGE);
    }
}
