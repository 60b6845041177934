package com.torlanex.android.filtering.events;

import androidx.annotation.NonNull;

import com.torlanex.android.filtering.filter.FilteringMode;
import com.torlanex.corelibs.proxy.ConnectionInfo;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the connections and traffic of each package. The TCP/IP stack reports the traffic of a
 * connection as running totals (see NativeTcpIpStackListener); the growth since the last report
 * of the same connection is added to its package.
 */
public final class ConnectionStats {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionStats.class);

    /**
     * Counters of one package.
     */
    public static final class PackageStats {
        public long connections;
        public long activeConnections;
        public long bytesSent;
        public long bytesReceived;
        public long bytesSaved;
    }

    /**
     * An open connection and its last reported totals.
     */
    private static final class Connection {
        final String packageName;
        long bytesSent;
        long bytesReceived;

        Connection(String packageName) {
            this.packageName = packageName;
        }
    }

    private static final Map<Long, Connection> connections = new HashMap<>();
    private static final Map<String, PackageStats> statsByPackage = new HashMap<>();

    private ConnectionStats() {
    }

    /**
     * Counts a new connection of the package.
     */
    public static synchronized void add(long connectionId, ConnectionInfo connectionInfo, FilteringMode mode) {
        String packageName = ConnectionInfo.getAppName(connectionInfo);
        logger.debug("id={} Counting connection of {} in {} mode", connectionId, packageName, mode);
        Connection previous = connections.put(connectionId, new Connection(packageName));
        if (previous != null) {
            stats(previous.packageName).activeConnections--;
        }
        PackageStats stats = stats(packageName);
        stats.connections++;
        stats.activeConnections++;
    }

    /**
     * Adds the traffic of a connection.
     *
     * @param bytesSent     total bytes sent through the connection so far
     * @param bytesReceived total bytes received through the connection so far
     * @param saved         true when the traffic was saved by blocking rather than carried
     */
    public static synchronized void addTraffic(long connectionId, String packageName, long bytesSent, long bytesReceived, boolean saved) {
        Connection connection = connections.get(connectionId);
        long sent = bytesSent;
        long received = bytesReceived;
        if (connection != null) {
            sent = Math.max(0, bytesSent - connection.bytesSent);
            received = Math.max(0, bytesReceived - connection.bytesReceived);
            connection.bytesSent = Math.max(connection.bytesSent, bytesSent);
            connection.bytesReceived = Math.max(connection.bytesReceived, bytesReceived);
        }
        PackageStats stats = stats(packageName);
        if (saved) {
            stats.bytesSaved += sent + received;
        } else {
            stats.bytesSent += sent;
            stats.bytesReceived += received;
        }
    }

    /**
     * Forgets a closed connection; its traffic stays counted.
     */
    public static synchronized void remove(long connectionId) {
        Connection connection = connections.remove(connectionId);
        if (connection != null) {
            stats(connection.packageName).activeConnections--;
        }
    }

    /**
     * @return a copy of the counters of the package (zeroes when nothing was counted)
     */
    @NonNull
    public static synchronized PackageStats get(String packageName) {
        PackageStats stats = statsByPackage.get(packageName);
        PackageStats copy = new PackageStats();
        if (stats != null) {
            copy.connections = stats.connections;
            copy.activeConnections = stats.activeConnections;
            copy.bytesSent = stats.bytesSent;
            copy.bytesReceived = stats.bytesReceived;
            copy.bytesSaved = stats.bytesSaved;
        }
        return copy;
    }

    /**
     * Clears all the counters.
     */
    public static synchronized void clear() {
        connections.clear();
        statsByPackage.clear();
    }

    private static PackageStats stats(String packageName) {
        PackageStats stats = statsByPackage.get(packageName);
        if (stats == null) {
            stats = new PackageStats();
            statsByPackage.put(packageName, stats);
        }
        return stats;
    }
}
