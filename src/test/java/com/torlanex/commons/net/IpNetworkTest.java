/*
 * Checks IpNetwork subtraction, containment, parsing and hashing, as well as AddressFormatter's
 * conversions and address checks.
 */
package com.torlanex.commons.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class IpNetworkTest {

    @Test
    public void subtractingASubnetLeavesTheRestOfTheRange() {
        List<IpNetwork> rest = IpNetwork.subtractNetwork(new IpNetwork("10.0.0.0/8"),
                Collections.singletonList(new IpNetwork("10.0.0.0/9")));
        assertEquals(1, rest.size());
        assertEquals("10.128.0.0/9", rest.get(0).toString());
        assertTrue(new IpNetwork("10.0.0.0/8").contains(new IpNetwork("10.1.2.0/24")));
        assertFalse(new IpNetwork("10.1.2.0/24").contains(new IpNetwork("10.0.0.0/8")));
    }

    @Test
    public void malformedAddressesAreRejected() {
        // Each string is malformed: too few octets, an octet over 255, five octets, a trailing
        // colon, and a group above ffff.
        for (String bad : new String[]{"10.0.0", "300.0.0.0/8", "1.2.3.4.5", "1:2:3:4:5:6:7:", "1:2:3:4:5:6:7:10000"}) {
            try {
                new IpNetwork(bad);
                throw new AssertionError("parsed " + bad);
            } catch (IllegalArgumentException expected) {
                // rejected
            }
        }
        assertEquals(new IpNetwork("10.1.0.0/16").hashCode(), new IpNetwork("10.1.2.3", 16).hashCode());
        // The int is read low byte first: 0xC0, 0xA8, 0x01, 0x01 give 192.168.1.1.
        assertEquals("192.168.1.1", AddressFormatter.intToAddress(0x0101A8C0));
        // An IPv6 host is put in brackets before the port.
        assertEquals("[2001:db8::1]:443", AddressFormatter.formatAddress(new InetSocketAddress("2001:db8::1", 443)));
        assertTrue(AddressFormatter.isIpv6Address("::ffff:10.0.0.1"));
        assertFalse(AddressFormatter.isIpv4Address("10.0.0.256"));
    }
}
