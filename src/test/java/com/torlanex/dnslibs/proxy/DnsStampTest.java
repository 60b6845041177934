package com.torlanex.dnslibs.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DnsStampTest {

    @Test
    public void changingTheServerAddressReencodesTheStamp() {
        DnsStamp stamp = DnsStamp.parse("sdns://AgcAAAAAAAAABzEuMS4xLjEAC2Rucy5leGFtcGxlCi9kbnMtcXVlcnk");
        assertEquals(DnsStamp.ProtoType.DOH, stamp.getProto());
        assertEquals("1.1.1.1", stamp.getServerAddr());
        assertEquals("dns.example", stamp.getProviderName());
        assertEquals("/dns-query", stamp.getPath());
        // An address with a port is accepted as the new server address, and toString must encode
        // it.
        stamp.setServerAddr("9.9.9.9:443");
        assertEquals("sdns://AgcAAAAAAAAACzkuOS45Ljk6NDQzAAtkbnMuZXhhbXBsZQovZG5zLXF1ZXJ5", stamp.toString());
        for (String bad : new String[]{"https://dns.example", "sdns://AgcAAAAA", "sdns://%%%"}) {
            try {
                DnsStamp.parse(bad);
                fail("parsed " + bad);
            } catch (IllegalArgumentException expected) {
                // not a stamp
            }
        }
    }
}
