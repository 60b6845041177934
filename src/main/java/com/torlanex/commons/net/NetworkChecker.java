/*
 * Treats the network as available when either of two fixed hostnames resolves through InetAddress,
 * trying the second only if the first fails. Only name resolution is done; no connection is
 * opened.
 */
package com.torlanex.commons.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkChecker {
    private static final Logger log = LoggerFactory.getLogger(NetworkChecker.class);

    /**
     * Prefers the first IPv4 result, else the first address. Any failure is logged at debug level
     * and gives null.
     */
    private static String resolveHost(final String name) {
        try {
            InetAddress[] addresses = InetAddress.getAllByName(name);
            if (addresses == null || addresses.length == 0)
                throw new UnknownHostException(name);
            for (InetAddress address : addresses) {
                if (address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
            return addresses[0].getHostAddress();
        } catch (Exception e) {
            log.debug("Cannot resolve host {} due to {}", name, e.getClass().getName() + ": " + e.getMessage());
        }

        return null;
    }

    public static boolean isNetworkAvailable() {
        return resolveHost("example.org") != null || resolveHost("netcheck.example") != null;
    }
}
