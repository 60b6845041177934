/*
 * Pins down which rule texts ProxyUtils.isRuleValid accepts and how RuleTypes classifies them. The
 * first test pairs valid rules of each syntax family (basic, exception, modifier-only, regex,
 * element hiding, network) with near-misses that break one point each. The second maps rule
 * prefixes and separators to RuleType values, checks connection-rule detection, and spot-checks
 * that version info and default settings are present.
 */
package com.torlanex.corelibs.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torlanex.corelibs.CoreLibs;
import com.torlanex.filter.NativeFilterRule.RuleType;

import org.junit.Test;

public class ProxyUtilsTest {

    @Test
    public void ruleValidityFollowsTheRuleSyntax() {
        assertTrue(ProxyUtils.isRuleValid("||ads.example.org^"));
        // Exception rule whose domain list mixes an allowed domain and a negated (~) one, followed
        // by a second option after the comma.
        assertTrue(ProxyUtils.isRuleValid("@@||example.org^$domain=a.com|~b.org,third-party"));
        assertTrue(ProxyUtils.isRuleValid("$removeparam=utm_source"));
        assertTrue(ProxyUtils.isRuleValid("/banner\\d+$/$image"));
        assertTrue(ProxyUtils.isRuleValid("example.org##.ad"));
        assertTrue(ProxyUtils.isRuleValid("1.2.3.4:443$network"));
        assertFalse(ProxyUtils.isRuleValid(""));
        assertFalse(ProxyUtils.isRuleValid("! a comment"));
        assertFalse(ProxyUtils.isRuleValid("||example.org^$unknownoption"));
        assertFalse(ProxyUtils.isRuleValid("||example.org^$domain="));
        assertFalse(ProxyUtils.isRuleValid("bad pattern^"));
        assertFalse(ProxyUtils.isRuleValid("example.org##"));
        assertFalse(ProxyUtils.isRuleValid("example.org#$#.ad"));
        assertFalse(ProxyUtils.isRuleValid("1.2.3.4:99999$network"));
    }

    @Test
    public void ruleTypesAndConnectionRules() {
        assertEquals(RuleType.BASIC_BLOCKING, RuleTypes.getRuleType("||example.org^"));
        assertEquals(RuleType.BASIC_EXCEPTIONS, RuleTypes.getRuleType("@@||example.org^"));
        assertEquals(RuleType.ELEMENT_HIDING, RuleTypes.getRuleType("example.org#@#.ad"));
        assertEquals(RuleType.CSS_INJECTION, RuleTypes.getRuleType("example.org#$#body { color: red }"));
        // Both the ##+js( form and the #%# form count as SCRIPT.
        assertEquals(RuleType.SCRIPT, RuleTypes.getRuleType("example.org##+js(abort-on-property-read, ads)"));
        assertEquals(RuleType.SCRIPT, RuleTypes.getRuleType("example.org#%#window.x = 1;"));
        assertEquals(RuleType.CONTENT, RuleTypes.getRuleType("example.org$$script[tag-content=\"ads\"]"));
        assertEquals(RuleType.INVALID_RULE, RuleTypes.getRuleType("! comment"));
        // An IPv6 address in brackets with a port and $network is a connection rule even as an
        // exception. A host rule with other options is not.
        assertTrue(RuleTypes.isConnectionRule("@@[2001:db8::1]:443$network"));
        assertFalse(RuleTypes.isConnectionRule("||example.org^$third-party"));
        assertNotNull(CoreLibs.getCoreLibsVersions().core);
        assertNotNull(ProxyUtils.getDefaultFilteringSettings().getInjectionsHost());
    }
}
