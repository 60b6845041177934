/*
 * Answers questions about the device's network state through static helpers. The helpers read the
 * platform connectivity service, the Java network interface list, and Wi-Fi and Bluetooth methods
 * reached by reflection. Private DNS mode comes from the active network's link properties:
 * getActivePrivateDnsSettings finds those properties and passes them to getPrivateDnsSettings.
 * IPv6 checks prefer the active network's link addresses and fall back to scanning every interface
 * when those cannot be read. Tethering is detected by trying Wi-Fi, USB and Bluetooth in that
 * order. Besides the logger, the only shared state is one Bluetooth listener.
 */
package com.torlanex.android.filtering.commons;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.torlanex.android.filtering.api.LocalVpnService;
import com.torlanex.android.filtering.dns.PrivateDnsMode;
import com.torlanex.android.filtering.dns.PrivateDnsSettings;
import com.torlanex.commons.io.IoUtils;
import com.torlanex.kit.compatibility.CompatibilityChecks;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides network utility functions
 */
public class NetworkUtils {
    private static final Logger logger = LoggerFactory.getLogger(NetworkUtils.class);
    /**
     * Listener handed to each BluetoothPan built by isBluetoothTetheringEnabled. Both callbacks
     * are empty, because the tethering state is read directly from the constructed object rather
     * than from a connected proxy.
     */
    private static BluetoothProfile.ServiceListener bluetoothServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        }
    
        @Override
        public final void onServiceDisconnected(int profile) {
        }
    };

    /**
     * Gets private DNS settings from connection properties
     * @return {@link PrivateDnsSettings} object
     */
    public static PrivateDnsSettings getPrivateDnsSettings(LinkProperties linkProperties) {
        // With no private DNS support or no link properties, the result is PRIVATE_DNS_NONE, the
        // same as when private DNS is inactive.
        if (CompatibilityChecks.supportsPrivateDns() && linkProperties != null) {
            if (!linkProperties.isPrivateDnsActive()) {
                return new PrivateDnsSettings(PrivateDnsMode.PRIVATE_DNS_NONE);
            } else {
                String serverName = linkProperties.getPrivateDnsServerName();
                // Active private DNS with no server name is treated as opportunistic. When a
                // hostname is set, the settings are built from that name instead.
                if (serverName == null) {
                    return new PrivateDnsSettings(PrivateDnsMode.PRIVATE_DNS_OPPORTUNISTIC);
                } else {
                    return new PrivateDnsSettings(serverName);
                }
            }
        } else {
            return new PrivateDnsSettings(PrivateDnsMode.PRIVATE_DNS_NONE);
        }
    }

    /**
     * The host name is resolved here first, so a lookup failure such as UnknownHostException lands
     * in this catch and reports false. isHostReachable handles connection failures itself.
     */
    public static boolean isInternetAvailable() {
        try {
            return isHostReachable(InetAddress.getByName("www.google.com"));
        } catch (Exception e) {
            logger.info("Network is unreachable due to {}: {}", e.getClass(), e.getMessage());
            return false;
        }
    }

    /**
     * Checks active network using connectivity manager.
     *
     * @param context the application context
     * @return true if network is available and connected
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // Only a fully connected network counts here; a network that is still connecting gives
        // false, unlike in isWifiOrEthernetConnected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            return false;
        }
        return true;
    }

    private static boolean isHostReachable(InetAddress inetAddress) {
        Socket socket = null;
        SocketChannel socketChannel = null;
        try {
            // The socket is taken from a SocketChannel and handed to LocalVpnService.protectSocket
            // before any connection is attempted.
            socketChannel = SocketChannel.open();
            socket = socketChannel.socket();
            LocalVpnService.protectSocket(socket);
            // True means a TCP connection to port 80 completed within 3000 ms. A timeout raises
            // SocketTimeoutException, which is an IOException, so it returns false.
            socket.connect(new InetSocketAddress(inetAddress, 80), 3000);
            return true;
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                logger.info("Ping: address {} is not reachable\r\n", inetAddress, e);
            } else {
                logger.info("Ping: address {} is not reachable", inetAddress);
            }
            return false;
        } finally {
            // Both objects are closed quietly whatever the outcome, the socket first and then its
            // channel.
            IoUtils.closeQuietly(socket);
            IoUtils.closeQuietly(socketChannel);
        }
    }

    public static PrivateDnsSettings getActivePrivateDnsSettings(Context context) {
        // Each early return gives PRIVATE_DNS_NONE: when private DNS is unsupported, when there is
        // no connectivity service, or when there is no active network.
        if (!CompatibilityChecks.supportsPrivateDns()) {
            return new PrivateDnsSettings(PrivateDnsMode.PRIVATE_DNS_NONE);
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return new PrivateDnsSettings(PrivateDnsMode.PRIVATE_DNS_NONE);
        }
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return new PrivateDnsSettings(PrivateDnsMode.PRIVATE_DNS_NONE);
        }
        // getLinkProperties can return null for an unknown network, and getPrivateDnsSettings maps
        // that to PRIVATE_DNS_NONE.
        return getPrivateDnsSettings(connectivityManager.getLinkProperties(activeNetwork));
    }

    /**
     * Returns true at the first interface that is not loopback, has a display name not starting
     * with tun, is up, and holds a global IPv6 address. A SocketException while listing or reading
     * any interface ends the scan with false.
     */
    public static boolean hasIpv6Network() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (!networkInterface.isLoopback()) {
                    boolean found = false;
                    if (networkInterface != null && networkInterface.getInterfaceAddresses() != null) {
                        Iterator<InterfaceAddress> it = networkInterface.getInterfaceAddresses().iterator();
                        while (it.hasNext()) {
                            InetAddress address = it.next().getAddress();
                            // The tun test ignores case, so an interface such as tun0 holding
                            // 2001:db8::1 is skipped, while wlan0 holding the same address returns
                            // true once it is up.
                            if (!StringUtils.startsWithIgnoreCase(networkInterface.getDisplayName(), "tun") && isGlobalIpv6Address(address)) {
                                if (networkInterface.isUp()) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (found) {
                        logger.info("Found IPv6 address for network {}", networkInterface);
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            logger.error("Error while checking for IPv6 network presence", e);
        }
        return false;
    }

    private static boolean isGlobalIpv6Address(InetAddress inetAddress) {
        // IPv6 counts unless it is link-local (fe80::/10), site-local (fec0::/10) or loopback
        // (::1). A unique-local address such as fd00::1 matches none of these checks and therefore
        // counts.
        return (inetAddress instanceof Inet6Address) && !(inetAddress.isLinkLocalAddress() || inetAddress.isSiteLocalAddress() || inetAddress.isLoopbackAddress());
    }

    /**
     * Writes one log line per interface, for example "wlan0 (wlan0)  mtu=1500 isUp=true
     * addresses=...". A failure reading isUp is logged and reported as false, a failure reading
     * the MTU leaves the value blank, and a failure listing interfaces stops the whole log.
     */
    public static void logNetworkInterfaces() {
        try {
            logger.info("Active network interfaces:");
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                StringBuilder stringBuilder = new StringBuilder();
                boolean isUp = false;
                try {
                    isUp = networkInterface.isUp();
                } catch (SocketException e) {
                    logger.error("Error for {}: ", networkInterface.getName(), e);
                }
                stringBuilder.append(networkInterface.getDisplayName());
                stringBuilder.append(" (");
                stringBuilder.append(networkInterface.getName());
                stringBuilder.append(")  mtu=");
                try {
                    stringBuilder.append(networkInterface.getMTU());
                } catch (SocketException e) {
                }
                stringBuilder.append(" isUp=");
                stringBuilder.append(isUp);
                // Addresses are appended only when the list is non-empty, each InterfaceAddress
                // rendered by toString and joined with "; ".
                if (!(networkInterface.getInterfaceAddresses() == null || networkInterface.getInterfaceAddresses().isEmpty())) {
                    stringBuilder.append(" addresses=");
                    stringBuilder.append(StringUtils.join(networkInterface.getInterfaceAddresses().toArray(), "; "));
                }
                logger.info("Interface: {}", stringBuilder.toString());
            }
        } catch (SocketException e) {
            logger.error("Error while loading network interfaces", e);
        }
    }

    /**
     * The checks stop at the first match, so the Bluetooth query, which builds a profile object by
     * reflection, runs only when Wi-Fi and USB find nothing.
     */
    public static boolean isTetheringActive(Context context) {
        if (isWifiTetheringEnabled(context)) {
            logger.info("Detected Wi-Fi tethering");
            return true;
        } else if (StringUtils.isNotEmpty(getUsbTetheringAddress())) {
            logger.info("Detected Usb tethering");
            return true;
        } else if (!isBluetoothTetheringEnabled(context)) {
            return false;
        } else {
            logger.info("Detected Bluetooth tethering");
            return true;
        }
    }

    public static boolean isOtherVpnConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String displayName = networkInterface.getDisplayName().toLowerCase();
                boolean isUp = networkInterface.isUp();
                // Any up interface whose lower-cased display name starts with tun or ppp counts. A
                // SocketException while listing interfaces or reading their state gives false.
                boolean isVpnInterface = displayName.startsWith("tun") || displayName.startsWith("ppp");
                if (isVpnInterface && isUp) {
                    return true;
                }
            }
        } catch (SocketException e) {
            logger.debug("Error while checking if other VPN is connected\n", e);
        }
        return false;
    }

    /**
     * A connecting network also counts. Only Wi-Fi and Ethernet networks give true; no manager or no
     * active network gives false.
     */
    public static boolean isWifiOrEthernetConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Integer networkType = null;
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                // The type is read only for connected-or-connecting networks, so a disconnected
                // active network also leaves networkType null and gives false.
                networkType = Integer.valueOf(activeNetworkInfo.getType());
            }
        }
        if (networkType != null) {
            // networkType is unboxed for these comparisons. TYPE_WIFI or TYPE_ETHERNET falls
            // through to true, and any other type, such as mobile, returns false.
            if (networkType != ConnectivityManager.TYPE_WIFI) {
                if (networkType != ConnectivityManager.TYPE_ETHERNET) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the upper-cased text of the first IPv4 address found on an up interface whose
     * display name starts with rndis, ignoring case. IPv6 addresses are skipped, and no match or
     * any exception gives an empty string.
     */
    private static String getUsbTetheringAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (StringUtils.startsWithIgnoreCase(networkInterface.getDisplayName(), "rndis") && networkInterface.isUp()) {
                    for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                        String hostAddress = inetAddress.getHostAddress().toUpperCase();
                        if (inetAddress instanceof Inet4Address) {
                            logger.info("USB IPv4 address detected: {}", networkInterface);
                            return hostAddress;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static boolean hasGlobalIpv6Connectivity(Context context) {
        // Each missing piece falls back to the interface scan in hasIpv6Network: no active-network
        // support, no connectivity service, no active network, or no link properties.
        if (!CompatibilityChecks.supportsActiveNetwork()) {
            return hasIpv6Network();
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return hasIpv6Network();
        }
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return hasIpv6Network();
        }
        LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);
        // An active interface starting with tun (case-sensitive here) also triggers the scan,
        // which itself skips tun interfaces. Once link properties are used, finding no global IPv6
        // link address returns false with no fallback.
        if (linkProperties == null || StringUtils.startsWith(linkProperties.getInterfaceName(), "tun")) {
            return hasIpv6Network();
        }
        for (LinkAddress address : linkProperties.getLinkAddresses()) {
            if (isGlobalIpv6Address(address.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether wifi tethering is enabled
     * @param context             application context
     * @return true if enabled
     */
    private static boolean isWifiTetheringEnabled(Context context) {
        // The Wi-Fi service is obtained from the application context rather than the given
        // context.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }
        try {
            // getWifiApState is found by reflection. Any failure, including a missing method or a
            // null result that throws when unboxed, is logged at debug level and gives false.
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            Integer state = (Integer) method.invoke(wifiManager);
            // Four state values count as enabled; the reflected Integer is unboxed for each
            // comparison.
            boolean enabled = state == 3 || state == 2 || state == 13 || state == 12;
            if (enabled) {
                logger.info("getWifiApState result is {}", state);
            }
            return enabled;
        } catch (Exception e) {
            logger.debug("Error getting wifi tethering state", e);
            return false;
        }
    }

    /**
     * Checks whether bluetooth tethering is enabled
     *
     * @param context application context
     * @return true if enabled
     */
    private static boolean isBluetoothTetheringEnabled(Context context) {
        // Only queried when a default adapter exists and is enabled. Each call builds a new
        // BluetoothPan through its (Context, ServiceListener) constructor and closes it after the
        // query, and any reflection failure gives false.
        try {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter != null) {
                if (defaultAdapter.isEnabled()) {
                    // BluetoothPan is looked up by name and its constructor is forced accessible,
                    // because it is not part of the public SDK.
                    Class panClass = Class.forName("android.bluetooth.BluetoothPan");
                    Constructor constructor = panClass.getDeclaredConstructor(Context.class, BluetoothProfile.ServiceListener.class);
                    constructor.setAccessible(true);
                    Object bluetoothPan = constructor.newInstance(context, bluetoothServiceListener);
                    try {
                        // A null from isTetheringOn would throw when unboxed to the boolean
                        // return. The finally block closes the proxy first, and then the outer
                        // catch turns that failure into false.
                        return (Boolean) panClass.getDeclaredMethod("isTetheringOn").invoke(bluetoothPan);
                    } finally {
                        defaultAdapter.closeProfileProxy(BluetoothProfile.PAN, (BluetoothProfile) bluetoothPan);
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("Error getting bluetooth tethering state", e);
        }
        return false;
    }
}
