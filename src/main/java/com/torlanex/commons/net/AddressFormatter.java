package com.torlanex.commons.net;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Formats socket addresses and checks IP address text, without any DNS lookups.
 */
public final class AddressFormatter {

    private AddressFormatter() {
    }

    /**
     * The host part of the address: the IP text when it is resolved (IPv6 compressed, as
     * "2001:db8::1"), else the host name as given.
     */
    public static String toHostAddress(InetSocketAddress address) {
        InetAddress inetAddress = address.getAddress();
        if (inetAddress == null) {
            return address.getHostString();
        }
        if (inetAddress instanceof Inet6Address) {
            return new IpNetwork(StringUtils.substringBefore(inetAddress.getHostAddress(), "%"), 128).formatAddress();
        }
        return inetAddress.getHostAddress();
    }

    /**
     * "host:port", with an IPv6 host in brackets ("[2001:db8::1]:443"), as network rules write it.
     */
    public static String formatAddress(InetSocketAddress address) {
        String host = toHostAddress(address);
        if (host.contains(":")) {
            host = "[" + host + "]";
        }
        return host + ":" + address.getPort();
    }

    /**
     * Same as {@link #formatAddress(InetSocketAddress)}.
     */
    public static String format(InetSocketAddress address) {
        return formatAddress(address);
    }

    /**
     * An IPv4 address held as an int in network byte order read little-endian (as
     * {@code DhcpInfo} holds it) to dotted text.
     */
    public static String intToAddress(int address) {
        return String.format(Locale.US, "%d.%d.%d.%d",
                address & 0xff, (address >> 8) & 0xff, (address >> 16) & 0xff, (address >>> 24) & 0xff);
    }

    /**
     * True for a dotted-quad IPv4 address such as "10.0.0.1".
     */
    public static boolean isIpv4Address(String text) {
        return text != null && !text.contains(":") && parses(text);
    }

    /**
     * True for an IPv6 address such as "2001:db8::1" or "::ffff:10.0.0.1".
     */
    public static boolean isIpv6Address(String text) {
        return text != null && text.contains(":") && parses(text);
    }

    private static boolean parses(String text) {
        if (text.isEmpty() || text.contains("/") || !text.equals(text.trim())) {
            return false;
        }
        try {
            new IpNetwork(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
