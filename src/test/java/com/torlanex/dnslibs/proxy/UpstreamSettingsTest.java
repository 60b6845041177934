/*
 * Checks that two UpstreamSettings built from equal arguments collapse to one HashSet entry. The
 * byte arrays are distinct instances with the same content, so equals and hashCode must compare
 * the array by content, not by identity.
 */
package com.torlanex.dnslibs.proxy;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class UpstreamSettingsTest {

    @Test
    public void settingsWithTheSameServerBytesAreOneSetEntry() {
        Set<UpstreamSettings> upstreams = new HashSet<>();
        upstreams.add(new UpstreamSettings("tls://dns.example", Arrays.asList("1.1.1.1"), 5000, new byte[]{9, 9, 9, 9}, 1));
        upstreams.add(new UpstreamSettings("tls://dns.example", Arrays.asList("1.1.1.1"), 5000, new byte[]{9, 9, 9, 9}, 1));
        assertEquals(1, upstreams.size());
    }
}
