package com.torlanex.android.filtering.filter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Process;
import android.system.OsConstants;

import androidx.annotation.Nullable;

import com.torlanex.corelibs.network.Protocol;
import com.torlanex.corelibs.proxy.ConnectionInfo;
import com.torlanex.corelibs.tcpip.ConnectionRequestResult;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the app that owns a connection and keeps the open connections of the TCP/IP stack with
 * their owners. It also limits the number of open connections through permits.
 */
public final class ConnectionPackageResolver {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionPackageResolver.class);

    /**
     * Most connections open at once.
     */
    static final long MAX_PERMITS = 2048;

    private static final ConnectionPackageResolver instance = new ConnectionPackageResolver();

    private final Map<Long, ConnectionInfo> connections = new ConcurrentHashMap<>();

    private long availablePermits = MAX_PERMITS;

    private ConnectionPackageResolver() {
    }

    public static ConnectionPackageResolver getInstance() {
        return instance;
    }

    /**
     * @return the package name of the connection's app (null-safe)
     */
    @Nullable
    public static String getPackageName(@Nullable ConnectionInfo connectionInfo) {
        return ConnectionInfo.getAppName(connectionInfo);
    }

    /**
     * Finds the owner of a connection. Connections of the system uids are given the pseudo package
     * {@link FilteredUids#SYSTEM_PACKAGE}.
     *
     * @return the connection info, or null when the owner cannot be found
     */
    @Nullable
    public ConnectionInfo resolve(Context context, InetSocketAddress srcAddress, InetSocketAddress dstAddress, Protocol protocol) {
        boolean tcp = protocol == Protocol.TCP || protocol == Protocol.HTTP1 || protocol == Protocol.HTTP2 || protocol == Protocol.TLS;
        int uid = findUid(context, tcp, srcAddress, dstAddress);
        if (uid < 0) {
            return null;
        }
        if (FilteredUids.contains(uid)) {
            return new ConnectionInfo(srcAddress, dstAddress, uid, FilteredUids.SYSTEM_PACKAGE);
        }
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        if (packages == null || packages.length == 0) {
            logger.debug("No package for uid {}", uid);
            return null;
        }
        return new ConnectionInfo(srcAddress, dstAddress, uid, packages[0]);
    }

    private static int findUid(Context context, boolean tcp, InetSocketAddress srcAddress, InetSocketAddress dstAddress) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                return cm.getConnectionOwnerUid(tcp ? OsConstants.IPPROTO_TCP : OsConstants.IPPROTO_UDP, srcAddress, dstAddress);
            } catch (Exception ex) {
                logger.debug("Cannot get the owner of {} -> {}: {}", srcAddress, dstAddress, ex.toString());
                return Process.INVALID_UID;
            }
        }
        String table = tcp ? "tcp" : "udp";
        int uid = findUidInProcNet("/proc/net/" + table, srcAddress.getPort());
        return uid >= 0 ? uid : findUidInProcNet("/proc/net/" + table + "6", srcAddress.getPort());
    }

    /**
     * Reads the uid of the socket bound to the local port from a /proc/net table
     * ("sl local_address rem_address st ... uid ...", ports in hex).
     */
    static int findUidInProcNet(String path, int localPort) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                String[] columns = line.trim().split("\\s+");
                if (columns.length < 8) {
                    continue;
                }
                String localAddress = columns[1];
                int port = Integer.parseInt(localAddress.substring(localAddress.indexOf(':') + 1), 16);
                if (port == localPort) {
                    return Integer.parseInt(columns[7]);
                }
            }
        } catch (IOException | RuntimeException ex) {
            logger.debug("Cannot read {}: {}", path, ex.toString());
        }
        return Process.INVALID_UID;
    }

    /**
     * @return the info of an open connection, or null
     */
    @Nullable
    public ConnectionInfo getConnectionInfo(long connectionId) {
        return connections.get(connectionId);
    }

    /**
     * @return true for connections that were never registered (their traffic is not counted)
     */
    public boolean isIgnored(long connectionId) {
        return !isRegistered(connectionId);
    }

    public boolean isRegistered(long connectionId) {
        return connections.containsKey(connectionId);
    }

    /**
     * Registers an open connection with its owner.
     */
    public void register(long connectionId, ConnectionInfo connectionInfo, ConnectionRequestResult result) {
        logger.debug("id={} registered as {} with result {}", connectionId, connectionInfo, result.getResultType());
        connections.put(connectionId, connectionInfo);
    }

    public void unregister(long connectionId) {
        connections.remove(connectionId);
    }

    /**
     * Takes permits for new connections.
     *
     * @return false when not enough permits are left
     */
    public synchronized boolean tryAcquire(long permits) {
        if (availablePermits < permits) {
            logger.warn("Too many open connections, {} permits left", availablePermits);
            return false;
        }
        availablePermits -= permits;
        return true;
    }

    /**
     * Gives back permits of closed connections (never more than the maximum).
     */
    public synchronized void release(long permits) {
        availablePermits = Math.min(MAX_PERMITS, availablePermits + permits);
    }
}
