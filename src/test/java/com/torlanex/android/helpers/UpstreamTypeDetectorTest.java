package com.torlanex.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torlanex.android.model.dns.DnsServerType;
import com.torlanex.dnslibs.proxy.DnsStamp;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Upstream protocols, the lists no server type fits, and the DNSCrypt stamp of an old entry.
 */
public class UpstreamTypeDetectorTest {

    /**
     * Varargs wrapper so that each case can list its upstreams inline.
     */
    private static DnsServerType type(String... upstreams) {
        return UpstreamTypeDetector.detectType(Arrays.asList(upstreams));
    }

    @Test
    public void detectsTheProtocolAllUpstreamsShare() {
        assertEquals(DnsServerType.REGULAR, type("8.8.8.8", "[2001:db8::1]:53", "udp://1.1.1.1:5353"));
        assertEquals(DnsServerType.DOH, type("https://dns.example/dns-query"));
        assertEquals(DnsServerType.DOT, type("tls://dns.example"));
        assertEquals(DnsServerType.DOQ, type("quic://dns.example:784"));
    }

    @Test
    public void invalidEmptyOrMixedUpstreamsHaveNoType() {
        assertNull(UpstreamTypeDetector.detectType(Collections.emptyList()));
        // A bare host name has no type, and neither does an IPv4 literal with an octet above 255.
        assertNull(type("dns.example"));
        assertNull(type("300.1.1.1"));
        assertNull(type("ftp://1.1.1.1"));
        // Each entry has a type on its own, but a list mixing REGULAR and DOH gives null.
        assertNull(type("8.8.8.8", "https://dns.example/dns-query"));
        assertNull(type("sdns://not-a-stamp"));
        assertNull(UpstreamTypeDetector.parseStamp("https://dns.example"));
    }

    @Test
    public void oldDnsCryptEntryBecomesAStampOfItsFields() {
        Map<String, Object> entry = new HashMap<>();
        entry.put("address", Collections.singletonList("203.0.113.5:443"));
        // The key is hex in colon-separated groups; the same entry with a key that is not hex
        // makes stamp creation return null.
        entry.put("dnsCryptPublicKey", "0A0B:0C0D");
        entry.put("dnsCryptProviderName", "2.dnscrypt-cert.example");
        String stamp = UpstreamTypeDetector.createDnsCryptStamp(entry);

        DnsStamp parsed = UpstreamTypeDetector.parseStamp(stamp);
        assertEquals(DnsStamp.ProtoType.DNSCRYPT, parsed.getProto());
        assertEquals("203.0.113.5:443", parsed.getServerAddr());
        assertEquals("2.dnscrypt-cert.example", parsed.getProviderName());
        List<String> upstreams = Collections.singletonList(stamp);
        assertEquals(DnsServerType.ENCRYPTED, UpstreamTypeDetector.detectType(upstreams));

        entry.put("dnsCryptPublicKey", "not hex");
        assertNull(UpstreamTypeDetector.createDnsCryptStamp(entry));
        assertNull(UpstreamTypeDetector.createDnsCryptStamp(null));
    }
}
