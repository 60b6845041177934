/*
 * Checks how getSystemDnsServers picks DNS servers from the connected networks that Robolectric's
 * ConnectivityManager shadow reports. With no networks it returns null, unless the third argument
 * asks for the fallback list. With several networks, the VPN network's server wins over Wi-Fi,
 * mobile and Ethernet. Setting the second argument changes the choice to the mobile network's
 * usable server.
 */
package com.torlanex.corelibs.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CoreNetworkUtilsTest {

    /**
     * Registers a connected network of the given type on the shadow, then attaches link properties
     * holding its interface name and its DNS servers in the given order.
     */
    private static Network addNetwork(ShadowConnectivityManager shadow, int id, int type, String iface,
                                      String... dns) throws Exception {
        Network network = ShadowNetwork.newInstance(id);
        shadow.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        LinkProperties props = new LinkProperties();
        props.setInterfaceName(iface);
        for (String server : dns) {
            props.addDnsServer(InetAddress.getByName(server));
        }
        shadow.setLinkProperties(network, props);
        return network;
    }

    @Test
    public void dnsServersComeFromTheBestUsableNetwork() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager shadow = shadowOf(
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Removes Robolectric's default networks so the empty case really has none.
        shadow.clearAllNetworks();
        assertNull(CoreNetworkUtils.getSystemDnsServers(context, false, false));
        assertEquals(Arrays.asList("8.8.8.8", "8.8.4.4", "1.1.1.1"),
                CoreNetworkUtils.getSystemDnsServers(context, false, true));

        addNetwork(shadow, 1, ConnectivityManager.TYPE_MOBILE, "rmnet0", "127.0.0.1", "fe80::1", "9.9.9.9");
        addNetwork(shadow, 2, ConnectivityManager.TYPE_WIFI, "wlan0", "192.168.1.1", "198.18.53.53");
        addNetwork(shadow, 3, ConnectivityManager.TYPE_VPN, "tun0", "10.0.0.1");
        addNetwork(shadow, 4, ConnectivityManager.TYPE_ETHERNET, "tun1", "10.0.0.2");
        assertEquals(Arrays.asList("10.0.0.1"), CoreNetworkUtils.getSystemDnsServers(context, false, false));
        assertEquals(Arrays.asList("9.9.9.9"), CoreNetworkUtils.getSystemDnsServers(context, true, false));
    }
}
