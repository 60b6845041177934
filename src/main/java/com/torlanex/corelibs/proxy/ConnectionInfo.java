/*
 * Describes one connection. Source and destination socket addresses, owner uid, app name and
 * creation time are fixed at construction. Two decisions stay mutable afterwards: the filter
 * action and a force-direct flag. toString builds a one-line summary from all of these.
 */
package com.torlanex.corelibs.proxy;

import java.net.InetSocketAddress;

public class ConnectionInfo {
    private final InetSocketAddress srcAddress;
    private final InetSocketAddress dstAddress;
    private final int uid;
    private final String appName;
    private final long creationTime;

    private FilterAction filterAction;

    /**
     * Starts false; only setForceDirectConnection changes it.
     */
    private boolean forceDirectConnection;

    public ConnectionInfo(InetSocketAddress srcAddress, InetSocketAddress dstAddress, int uid, String appName) {
        this.srcAddress = srcAddress;
        this.dstAddress = dstAddress;
        this.uid = uid;
        this.appName = appName;
        // Wall-clock milliseconds taken when this object is built.
        this.creationTime = System.currentTimeMillis();
        // Every new instance starts as DEFAULT until setFilterAction replaces it.
        this.filterAction = FilterAction.DEFAULT;
    }

    /**
     * Null-safe helper: a null ConnectionInfo yields a null app name instead of throwing.
     */
    public static String getAppName(ConnectionInfo ci) {
        return (ci != null) ? ci.getAppName() : null;
    }

    public String getAppName() {
        return appName;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public InetSocketAddress getDstAddress() {
        return dstAddress;
    }

    public FilterAction getFilterAction() {
        return filterAction;
    }

    public InetSocketAddress getSrcAddress() {
        return srcAddress;
    }

    public int getUid() {
        return uid;
    }

    public boolean isForceDirectConnection() {
        return forceDirectConnection;
    }

    /**
     * Accepts null; toString then leaves the action out.
     */
    public void setFilterAction(FilterAction filterAction) {
        this.filterAction = filterAction;
    }

    public void setForceDirectConnection(boolean forceDirectConnection) {
        this.forceDirectConnection = forceDirectConnection;
    }

    /**
     * Joins with spaces the app name (or "unknown. uid=N"), source, destination, uid and action.
     * Without an app name the uid is printed twice, as in "unknown. uid=10 ... 10".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if(appName != null) {
            sb.append(appName);
        } else {
            sb.append("unknown. uid=");
            sb.append(uid);
        }

        sb.append(" ");

        if(srcAddress != null) {
            sb.append(srcAddress);
        } else {
            sb.append("unknown");
        }

        sb.append(" ");

        if(dstAddress != null) {
            sb.append(dstAddress);
        } else {
            sb.append("unknown");
        }

        sb.append(" ");
        sb.append(uid);

        if(filterAction != null) {
            sb.append(" ");
            sb.append(filterAction);
        }

        return sb.toString();
    }
}
