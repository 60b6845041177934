package com.torlanex.corelibs.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreNetworkUtils {
    private static final Logger LOG = LoggerFactory.getLogger(CoreNetworkUtils.class);

    /**
     * Returns null when the connectivity service is unavailable; getActiveNetworkInfo itself
     * returns null when no network is active.
     */
    public static NetworkInfo getCurrentConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }

        return manager.getActiveNetworkInfo();
    }

    /**
     * Returns the servers of the first usable network in sort order, and the returned list is
     * never empty. It is null when the service is missing or no network contributes a server.
     */
    private static List<String> getDnsServersFromNetworkInfo(Context context, boolean skipVpn) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }

        List<String> result = new ArrayList<>();
        Network[] networks = cm.getAllNetworks();

        // Orders networks by descending type number. For types 1 and 0, compare returns 0 - 1 =
        // -1, so type 1 comes first. Networks without info score -1 and go last.
        Arrays.sort(networks, new Comparator<Network>() {
            @Override
            public int compare(Network lhs, Network rhs) {
                return getNetworkType(rhs) - getNetworkType(lhs);
            }

            int getNetworkType(Network network) {
                NetworkInfo nif = cm.getNetworkInfo(network);
                if (nif != null) {
                    return nif.getType();
                }
                return -1;
            }
        });

        for (Network network : networks) {
            NetworkInfo nif = cm.getNetworkInfo(network);

            if (nif == null || !nif.isConnectedOrConnecting()) {
                continue;
            }

            // With skipVpn, VPNs are dropped here by reported type, and below by an interface name
            // starting with tun.
            if (skipVpn && nif.getType() == ConnectivityManager.TYPE_VPN) {
                continue;
            }

            LinkProperties props = cm.getLinkProperties(network);
            if (props == null) {
                continue;
            }

            if (skipVpn && props.getInterfaceName() != null && props.getInterfaceName().startsWith("tun")) {
                continue;
            }

            boolean containsLocalAddrInList = false;
            for (InetAddress address : props.getDnsServers()) {
                String hostAddress = address.getHostAddress();
                if ("198.18.53.53".equals(hostAddress)) {
                    containsLocalAddrInList = true;
                    break;
                }
                // Loopback and link-local servers are omitted. A network with only those leaves
                // result empty, so the next network is tried.
                if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                    result.add(hostAddress);
                }
            }

            if (containsLocalAddrInList) {
                // Servers of this network added before the special address was seen are dropped too.
                result.clear();
                continue;
            }

            // The first network that contributes any server wins; servers of later networks are
            // never merged in.
            if (!result.isEmpty()) {
                return result;
            }
        }

        return null;
    }

    private static List<String> getDnsServersFromSystemProperties() {
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", String.class);
            List<String> servers = new ArrayList<>();
            String[] properties = new String[] { "net.dns1", "net.dns2", "net.dns3", "net.dns4" };
            for (int i = 0; i < properties.length; i++) {
                String property = properties[i],
                       server = (String) getMethod.invoke(null, property);
                if ((server != null) && (!"".equals(server)) && (!servers.contains(server))) {
                    if (!"198.18.53.53".equals(server)) {
                        servers.add(server);
                    }
                }
            }
            return servers;
        } catch (Throwable t) {
            LOG.warn("getDnsServersFromSystemProperties(): ", t);
            return null;
        }
    }

    /**
     * Never throws: a failure in either source is logged and leaves servers null. With fallback, a
     * null or empty result becomes a new mutable copy of FALLBACK_DNS. Without fallback, callers
     * may get null or an empty list.
     */
    public static List<String> getSystemDnsServers(Context context, boolean skipVpn, boolean fallback) {
        LOG.debug("getSystemDnsServers(): skipVpn: {}, useFallback: {}", skipVpn, fallback);
        List<String> servers = null;

        try {
            if (isMarshmallowOrNewer()) {
                servers = getDnsServersFromNetworkInfo(context, skipVpn);
            } else {
                servers = getDnsServersFromSystemProperties();
            }
        } catch (Throwable t) {
            LOG.warn("getSystemDnsServers(): ", t);
        }

        if (fallback && (servers == null || servers.isEmpty())) {
            servers = new ArrayList<>(DnsConstants.FALLBACK_DNS);
        }

        return servers;
    }

    private static boolean isMarshmallowOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
