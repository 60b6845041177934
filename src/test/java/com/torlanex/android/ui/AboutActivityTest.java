package com.torlanex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.material.navigation.NavigationView;
import com.torlanex.android.AppCore;
import com.torlanex.android.R;
import com.torlanex.android.helpers.HelpUrlBuilder;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * About, opened from the launcher's drawer: version label, copyright and the links.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void drawerOpensAboutWithItsVersionCopyrightAndLinks() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigation = main.findViewById(R.id.navigation);
        MenuItem item = navigation.getMenu().findItem(R.id.nav_about);
        main.onNavigationItemSelected(item);
        Intent started = shadowOf(main).getNextStartedActivity();
        // MainActivity may start other activities during setup; these are skipped until one
        // targets AboutActivity. If none does, started ends null and the assertion below cannot
        // pass.
        while (started != null && !AboutActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(new ComponentName(main, AboutActivity.class), started.getComponent());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        assertEquals(about.getString(R.string.about_title), about.getTitle().toString());
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertTrue(((TextView) about.findViewById(R.id.copyright)).getText().toString().endsWith(year + " Torlanex"));

        // A tap copies the label; a long tap switches it to the version with the core libraries
        TextView version = about.findViewById(R.id.version_status_text);
        String shortLabel = version.getText().toString();
        assertTrue(shortLabel.startsWith("v"));
        version.performClick();
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shortLabel, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // performLongClick returns true only when a long-click listener handled it; the new label
        // must be longer than the short one and contain "cl)".
        assertTrue(version.performLongClick());
        String longLabel = version.getText().toString();
        assertTrue(longLabel, longLabel.length() > shortLabel.length() && longLabel.contains("cl)"));
        // After the switch, a tap copies the long label, so the copied text is always the one
        // shown.
        version.performClick();
        assertEquals(longLabel, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Each link opens the page its builder computes in a custom tab
        about.findViewById(R.id.privacy_policy_link).performClick();
        assertOpened(about, HelpUrlBuilder.Legal.getPrivacyPolicyUrl(about, "activity_about"), "/privacy.html");
        about.findViewById(R.id.eula_link).performClick();
        assertOpened(about, HelpUrlBuilder.Legal.getEulaUrl(about, "activity_about"), "/eula.html");
        about.findViewById(R.id.version_history_link).performClick();
        assertOpened(about, HelpUrlBuilder.buildUrl(about, AppCore.getInstance().getVersionHistoryUrl(), "activity_about"), "/versions/android.html");
        about.findViewById(R.id.acknowledgments_link).performClick();
        assertOpened(about, HelpUrlBuilder.buildUrl(about, AppCore.getInstance().getAcknowledgmentsUrl(), "activity_about"), "/acknowledgments.html");

        // The rights link in the text, where a tap reads it, opens through the custom tab as well
        TextView rights = about.findViewById(R.id.all_rights_reserved);
        // The rights text holds exactly one clickable span; calling its onClick does what a tap on
        // that link does.
        ClickableSpan[] links = ((Spanned) rights.getText()).getSpans(0, rights.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(rights);
        assertOpened(about, HelpUrlBuilder.buildUrl(about, AppCore.getInstance().getRightsUrl(), "activity_about"), "/rights.html");
    }

    private static void assertOpened(AboutActivity about, String expected, String path) {
        // A custom tab is recognised by ACTION_VIEW together with the EXTRA_SESSION extra that
        // CustomTabsIntent adds. Path and "from" are checked on top of full equality, so a builder
        // change that keeps both URLs equal but moves the page still fails.
        Intent tab = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        Uri page = tab.getData();
        assertEquals(expected, page.toString());
        assertEquals(path, page.getPath());
        assertEquals("activity_about", page.getQueryParameter("from"));
    }
}
