/*
 * Checks which rule texts NativeNetworkFilterImpl accepts and how findRule matches them against an
 * address and an optional host name. Only $network rules in address, address:port or host form are
 * added. Lookups cover an exact address, a port-specific rule, a subdomain host and an IPv6 match.
 * The test then checks that an exception overrides a blocking rule, that $important wins over the
 * exception, and that a closed filter throws on lookup.
 */
package com.torlanex.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeNetworkFilterImplTest {

    @Test
    public void matchesAddressesPortsHostsAndExceptions() {
        NativeNetworkFilterImpl filter = new NativeNetworkFilterImpl();
        assertTrue(filter.addRule("1.2.3.4$network", 1));
        assertTrue(filter.addRule("5.6.7.8:443^$network", 2));
        assertTrue(filter.addRule("||tracker.example$network", 3));
        assertTrue(filter.addRule("[2001:db8::1]$network", 4));
        // A rule without $network is refused, and so is a text that is not an address.
        assertFalse(filter.addRule("||example.org^", 5));
        assertFalse(filter.addRule("not an address$network", 5));

        NativeFilterRule rule = filter.findRule("1.2.3.4", null);
        assertEquals("1.2.3.4$network", rule.ruleText);
        assertEquals(1, rule.filterListId);
        assertTrue(rule.isConnectionRule);
        assertTrue(rule.isBlockingRule());
        assertNull(filter.findRule("1.2.3.5", null));
        assertEquals(2, filter.findRule("5.6.7.8:443", null).filterListId);
        assertNull(filter.findRule("5.6.7.8:80", null));
        assertEquals(3, filter.findRule("9.9.9.9", "cdn.tracker.example").filterListId);
        // || matches the host and its subdomains, not names that only end in the same letters.
        assertNull(filter.findRule("9.9.9.9", "nottracker.example"));
        // 2001:db8:0::1 is the same address as 2001:db8::1, so matching compares addresses, not
        // text.
        assertEquals(4, filter.findRule("2001:db8:0::1", null).filterListId);

        assertTrue(filter.addRule("@@1.2.3.4$network", 6));
        NativeFilterRule exception = filter.findRule("1.2.3.4", null);
        assertTrue(exception.isWhitelist);
        assertEquals(NativeFilterRule.RuleType.BASIC_EXCEPTIONS, exception.type);
        assertTrue(filter.addRule("1.2.3.4$network,important", 7));
        assertEquals(7, filter.findRule("1.2.3.4", null).filterListId);

        filter.close();
        filter.close();
        try {
            filter.findRule("1.2.3.4", null);
            throw new AssertionError("closed filter answered");
        } catch (IllegalStateException expected) {
            // closed
        }
    }
}
