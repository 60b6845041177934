/*
 * Reads the bundled DNS provider catalogue in a chosen language through `DnsProviderLookup`,
 * checking localized provider and feature names. It also checks which server each provider has
 * picked and that an unknown provider id yields null.
 */
package com.torlanex.android.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.torlanex.android.helpers.LocaleUtils;
import com.torlanex.android.model.dns.DnsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The provider catalogue in the user's language, with the recommended server picked.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsProviderLookupTest {

    @Test
    public void catalogueIsReadInTheLanguageWithThePickedServer() {
        Context context = RuntimeEnvironment.getApplication();
        // The lookup built from `LocaleUtils.normalize("de-AT")` returns German texts.
        DnsProviderLookup german = new DnsProviderLookup(context, LocaleUtils.normalize("de-AT"));
        DnsProvider system = german.providers.get(0);
        assertEquals("Systemstandard", system.getName());
        // The first provider is the system default, which has no picked server.
        assertNull(system.getSelectedServer());
        assertEquals("Verschlüsselung", german.getFeatures(german.getProvider(10009).getServers().get(1)).get(0).getFeatureName());

        DnsProviderLookup english = new DnsProviderLookup(context, 2);
        assertEquals("System default", english.providers.get(0).getName());
        // Provider 10009 has server 3 picked.
        assertEquals(3, english.getProvider(10009).getSelectedServer().getId());
        // Cisco OpenDNS has two servers only: its first is picked
        assertEquals(7, english.getProvider(10015).getSelectedServer().getId());
        // An id absent from the catalogue returns null instead of failing.
        assertNull(english.getProvider(12345));
    }
}
