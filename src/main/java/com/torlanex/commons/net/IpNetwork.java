package com.torlanex.commons.net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class IpNetwork implements Comparable {
    /**
     * Network address of 4 or 16 bytes, always stored already ANDed with mask.
     */
    private byte[] address;
    public int prefixLength;
    private byte[] mask;

    public IpNetwork(final String cidrNotation) {
        String[] cidrNotationParts = StringUtils.split(StringUtils.trim(cidrNotation), "/");
        boolean prefixLengthPresent = cidrNotationParts.length > 1;

        byte[] addressBytes = parseAddress(cidrNotationParts[0]);
        if (addressBytes == null)
            throw new IllegalArgumentException("Invalid address format");

        applyPrefix(addressBytes, prefixLengthPresent ? Integer.parseInt(cidrNotationParts[1]) : addressBytes.length * 8);
    }

    public IpNetwork(final String address, int prefixLength) {
        byte[] addressBytes = parseAddress(address);
        if (addressBytes == null)
            throw new IllegalArgumentException("Invalid address format");

        applyPrefix(addressBytes, prefixLength);
    }

    private IpNetwork(final byte[] address, int prefixLength) {
        applyPrefix(address, prefixLength);
    }

    /**
     * Replaces the one "::" with "0" groups to reach eight. "1::2" has two colons, so 8 - 2 = 6
     * zeros go between "1:" and ":2". At either end one more zero is needed because one colon of
     * the pair is dropped, so "::1" gets seven. A second "::" survives the expansion and is
     * rejected.
     */
    private static String expandIpv6(final String shortenIpv6) {
        String ipv6Address = shortenIpv6;

        int colonPos = ipv6Address.indexOf("::");

        if (colonPos != -1) {
            if (ipv6Address.length() == 2) {
                // "::"
                ipv6Address = StringUtils.repeat("0", ":", 8);
            } else {
                int colonCount = StringUtils.countMatches(ipv6Address, ":");

                if (colonPos == 0) {
                    ipv6Address = StringUtils.repeat("0", ":", 8 - colonCount + 1) + ipv6Address.substring(1);
                } else if (colonPos == ipv6Address.length() - 2) {
                    ipv6Address = ipv6Address.substring(0, colonPos + 1) + StringUtils.repeat("0", ":", 8 - colonCount + 1);
                } else {
                    ipv6Address =
                            ipv6Address.substring(0, colonPos + 1) + StringUtils.repeat("0", ":", 8 - colonCount) + ipv6Address.substring(colonPos + 1);
                }
            }
        }

        if (ipv6Address.contains("::")) {
            throw new IllegalArgumentException("Can't parse IPv6 address: ambiguous short address");
        }

        return ipv6Address;
    }

    public static List<IpNetwork> subtractNetwork(final IpNetwork subject, final List<IpNetwork> obj) {
        return subtractNetworks(Collections.singletonList(subject), obj);
    }

    public static List<IpNetwork> subtractNetworks(final List<IpNetwork> subjects, final List<IpNetwork> obj) {
        final List<IpNetwork> resultSubnets = new ArrayList<>();

        final LinkedList<IpNetwork> subjectsQueue = new LinkedList<>(subjects);
        Collections.sort(subjectsQueue);

        while (!subjectsQueue.isEmpty()) {
            IpNetwork subjectSubnet = subjectsQueue.pop();
            boolean resultSubnetWillUpdated = true;
            boolean resultSubnetWillDivided = false;

            for (IpNetwork objSubnet : obj) {
                if (objSubnet.contains(subjectSubnet)) {
                    resultSubnetWillUpdated = false;
                    break;
                } else if (subjectSubnet.contains(objSubnet)) {
                    resultSubnetWillUpdated = false;
                    resultSubnetWillDivided = true;
                    break;
                }
            }

            if (resultSubnetWillUpdated) {
                resultSubnets.add(subjectSubnet);
            } else if (resultSubnetWillDivided) {
                IpNetwork[] divided = subjectSubnet.splitSubnet();
                if (divided != null) {
                    subjectsQueue.push(divided[1]);
                    subjectsQueue.push(divided[0]);
                }
            }
        }

        return resultSubnets;
    }

    /**
     * filled counts the whole 0xff mask bytes, and the next byte takes the remaining top bits. For
     * /20, filled is 2, remainPrefix is 4 and the mask is ff.ff.f0.00. For /0, truncating division
     * gives filled 0 and (byte)(0xff << 8) is 0, so the mask is all zero.
     */
    private void applyPrefix(final byte[] addressBytes, int prefixLength) {
        if (prefixLength < 0 || prefixLength > addressBytes.length * 8)
            throw new IllegalArgumentException("Invalid prefix length");

        address = new byte[addressBytes.length];
        this.prefixLength = prefixLength;
        mask = new byte[addressBytes.length];

        int filled = (prefixLength - 1) / 8;
        for (int i = 0; i < filled; i++) {
            mask[i] = (byte) 0xff;
        }

        if (filled < 16) {
            int remainPrefix = prefixLength - filled * 8;
            mask[filled] = (byte) (0xff << (8 - remainPrefix));
        }

        for (int i = 0; i < addressBytes.length; i++) {
            address[i] = (byte) (addressBytes[i] & mask[i]);
        }
    }

    /**
     * Strips leading zeros from each group; the lookahead leaves "0" for an all-zero group. It
     * then collapses the first run of "0" groups, whatever its length, into "::". Example:
     * 2001:db8:0:0:0:0:0:1 gives zerosStart 2, zerosEnd 6 and "2001:db8::1". With no zero group,
     * zerosStart becomes 8 and nothing collapses.
     */
    private static String compressIpv6(final String expandedIpv6) {
        String ipv6Address = expandIpv6(expandedIpv6);
        String[] pieces = ipv6Address.split(":");

        int zerosStart = -1;
        int zerosEnd = -1;

        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = pieces[i].replaceFirst("^0+(?!$)", "");
        }

        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].equals("0")) {
                zerosStart = i;
                break;
            }
        }

        for (int i = zerosStart + 1; i < pieces.length; i++) {
            if (!pieces[i].equals("0")) {
                zerosEnd = i - 1;
                break;
            }
        }

        if (zerosStart < 0) {
            zerosStart = pieces.length;
        }
        if (zerosEnd < 0) {
            zerosEnd = pieces.length - 1;
        }

        // The "" entry joins as "::" between its neighbours. A run starting at group 0 needs one
        // extra leading colon, so all zeros becomes "::".
        List<String> result = new ArrayList<>(Arrays.asList(pieces).subList(0, zerosStart));
        if (zerosStart < pieces.length)
            result.add("");
        if (zerosEnd < pieces.length)
            result.addAll(Arrays.asList(pieces).subList(zerosEnd + 1, pieces.length));

        // a trailing colon only closes a run of zero groups that reaches the end
        return (zerosStart == 0 ? ":" : "") + StringUtils.join(result, ":") + (zerosStart < pieces.length && zerosEnd == 7 ? ":" : "");
    }

    private IpNetwork[] splitSubnet() {
        if (prefixLength == address.length * 8)
            return null;
        int newPrefixLength = prefixLength + 1;

        byte[] addressBytes1 = new byte[address.length];
        byte[] addressBytes2 = new byte[address.length];
        int filledBytes = (newPrefixLength - 1) / 8;

        for (int i = 0; i < address.length; i++) {
            addressBytes1[i] = address[i];
            addressBytes2[i] = address[i];

            if (i == filledBytes) {
                int bitsCount = newPrefixLength - filledBytes * 8;
                addressBytes2[i] = (byte) (addressBytes2[i] | 0x1 << (8 - bitsCount));
            }
        }

        return new IpNetwork[]{
                new IpNetwork(addressBytes1, newPrefixLength),
                new IpNetwork(addressBytes2, newPrefixLength)
        };
    }

    private static byte[] parseAddress(final String address) {
        byte[] addressBytes;

        if (address.contains(".")) {
            // IPv4 address
            if (!address.contains(":")) {
                addressBytes = parseIpv4Bytes(address);
            } else {
                // IPv4 in IPv6 address
                int ipv4Pos = address.lastIndexOf(":") + 1;
                byte[] ipv4Bytes = parseIpv4Bytes(address.substring(ipv4Pos));
                String ipv6Address = address.substring(0, ipv4Pos);
                ipv6Address += String.format("%x:%x", ((ipv4Bytes[0] & 0xff) << 8) + (ipv4Bytes[1] & 0xff), ((ipv4Bytes[2] & 0xff) << 8) + (ipv4Bytes[3] & 0xff));
                addressBytes = parseIpv6Bytes(ipv6Address);
            }
        } else {
            // IPv6 address
            addressBytes = parseIpv6Bytes(address);
        }

        return addressBytes;
    }

    /**
     * After expansion exactly seven colons are required. The -1 split limit keeps an empty last
     * group, so "1:2:3:4:5:6:7:" fails parsing with IllegalArgumentException.
     */
    private static byte[] parseIpv6Bytes(final String address) {
        String expandedIpv6Address = expandIpv6(address);
        if (StringUtils.countMatches(expandedIpv6Address, ":") != 7)
            throw new IllegalArgumentException("Can't parse IPv6 address: bad colon count");
        byte[] result = new byte[16];
        String[] pieces = expandedIpv6Address.split(":", -1);

        try {
            for (int i = 0; i < 8; i++) {
                int num = Integer.parseInt(pieces[i], 16);
                if (num < 0 || num > 0xffff)
                    throw new IllegalArgumentException("Can't parse IPv6 address: bad group " + pieces[i]);
                result[i * 2] = (byte) ((num >> 8) & 0xff);
                result[i * 2 + 1] = (byte) (num & 0xff);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Can't parse IPv6 address", e);
        }

        return result;
    }

    /**
     * Needs four dot-separated decimal parts, each in 0 to 255. The -1 limit turns a trailing dot
     * into an empty part that fails.
     */
    private static byte[] parseIpv4Bytes(final String address) {
        byte[] result = new byte[4];
        String[] pieces = address.split("\\.", -1);
        if (pieces.length != 4)
            throw new IllegalArgumentException("Can't parse IPv4 address: " + address);

        try {
            for (int i = 0; i < 4; i++) {
                int num = Integer.parseInt(pieces[i]);
                if (num < 0 || num > 255)
                    throw new IllegalArgumentException("Can't parse IPv4 address: " + address);
                result[i] = (byte) num;
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Can't parse IPv4 address", e);
        }
        return result;
    }

    /**
     * Bytes are masked with 0xff because Java bytes are signed. IPv6 groups go through
     * compressIpv6, and Locale.US keeps the output independent of the default locale.
     */
    public final String formatAddress() {
        if (address.length == 4) {
            return String.format(Locale.US, "%d.%d.%d.%d", address[0] & 0xff, address[1] & 0xff, address[2] & 0xff, address[3] & 0xff);
        } else {
            String shortenIpv6 = String.format(Locale.US, "%x:%x:%x:%x:%x:%x:%x:%x",
                    ((address[0] & 0xff) << 8) + (address[1] & 0xff),
                    ((address[2] & 0xff) << 8) + (address[3] & 0xff),
                    ((address[4] & 0xff) << 8) + (address[5] & 0xff),
                    ((address[6] & 0xff) << 8) + (address[7] & 0xff),
                    ((address[8] & 0xff) << 8) + (address[9] & 0xff),
                    ((address[10] & 0xff) << 8) + (address[11] & 0xff),
                    ((address[12] & 0xff) << 8) + (address[13] & 0xff),
                    ((address[14] & 0xff) << 8) + (address[15] & 0xff)
            );
            return compressIpv6(shortenIpv6);
        }
    }

    public final boolean contains(final IpNetwork other) {
        if (other.address.length != address.length)
            return false;

        for (int i = 0; i < address.length; i++) {
            // The first check requires other to be no wider than this network; IPv4 and IPv6 never
            // contain each other.
            if (mask[i] != (other.mask[i] & mask[i]))
                return false;
            if ((address[i] & mask[i]) != (other.address[i] & mask[i]))
                return false;
        }

        return true;
    }

    @Override
    public final int compareTo(Object o) {
        final IpNetwork subnet = (IpNetwork) o;

        int result = address.length == subnet.address.length ? 0 : (address.length - subnet.address.length);

        if (result == 0) {
            for (int i = 0; i < address.length; i++) {
                if (address[i] != subnet.address[i]) {
                    result = (address[i] & 0xff) - (subnet.address[i] & 0xff);
                    break;
                }
            }
        }

        return result != 0 ? result : (prefixLength - subnet.prefixLength);
    }

    /**
     * mask is not compared because address length and prefixLength determine it.
     */
    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof IpNetwork)) return false;

        IpNetwork s = (IpNetwork) o;

        if (s.address.length != address.length)
            return false;

        if (s.prefixLength != prefixLength)
            return false;

        for (int i = 0; i < address.length; i++) {
            if (address[i] != s.address[i])
                return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        return 31 * Arrays.hashCode(address) + prefixLength;
    }

    @Override
    public final String toString() {
        return formatAddress() + "/" + prefixLength;
    }
}
