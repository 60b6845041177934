/*
 * Checks ExtensionDetailsActivity, opened by an intent naming a userscript, against the shared
 * UserscriptManager. The one test installs a script from a UserscriptServer and then, in order,
 * reads its details, toggles it while protection runs, reinstalls it from a changed address and
 * then from an emptied one, and deletes it. Each step depends on the state the previous one left.
 * Background work is awaited with ExtensionsActivityTest.waitFor, and dialogs are answered through
 * confirm.
 */
package com.torlanex.android.ui;

import static com.torlanex.android.ui.ExtensionsActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.service.UserscriptManager;
import com.torlanex.android.service.UserscriptServer;
import com.torlanex.android.ui.other.SwitchTextItem;
import com.torlanex.corelibs.proxy.userscripts.GmStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The details of one userscript: its details text, the switch, reinstall (with its error) and
 * delete.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionDetailsActivityTest {

    /**
     * The screen finds its script by the "userscript_name" extra; idling the main looper lets work
     * posted during setup run before the caller reads the views.
     */
    private static ExtensionDetailsActivity open(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtensionDetailsActivity.class).putExtra("userscript_name", name);
        ExtensionDetailsActivity activity = Robolectric.buildActivity(ExtensionDetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Clicks a button in the latest dialog and drains the main looper so the work that button
     * posts has run before the caller checks.
     */
    private static void confirm(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detailsToggleReinstallAndDelete() throws Exception {
        UserscriptManager manager = AppComponents.getInstance(RuntimeEnvironment.getApplication()).userscriptManager;
        try (UserscriptServer server = new UserscriptServer()) {
            server.served.put("/a.user.js", UserscriptServer.script("Alpha", "1.0", "https://a.example/*"));
            manager.addUserscript(manager.loadUserscript(server.url("/a.user.js")));

            ExtensionDetailsActivity activity = open("Alpha");
            assertEquals("Alpha", activity.getTitle().toString());
            String details = ((TextView) activity.findViewById(R.id.userscript_info)).getText().toString();
            assertTrue(details, details.contains("About Alpha") && details.contains("1.0")
                    && details.contains("https://example.org/Alpha") && details.contains(server.url("/a.user.js")));

            // The switch reloads the running protection.
            ShadowVpnService.setPrepareResult(null);
            AppComponents.getInstance(activity).protectionService.start();
            shadowOf(activity.getApplication()).clearStartedServices();
            ((SwitchTextItem) activity.findViewById(R.id.enable_switch)).performClick();
            assertFalse(manager.getUserscript("Alpha").isEnabled());
            assertNotNull(shadowOf(activity.getApplication()).getNextStartedService());
            AppComponents.getInstance(activity).protectionService.stop();

            // Reinstall loads the script again from its address and drops its stored values.
            GmStorage.setValue("Alpha", "seen", new byte[]{1});
            server.served.put("/a.user.js", UserscriptServer.script("Alpha", "1.1", "https://a.example/*"));
            activity.findViewById(R.id.reinstall).performClick();
            confirm(R.id.positive_button);
            // The reload is asynchronous, so the version is polled; the disabled state from before
            // survives the reinstall, while the stored value is removed.
            waitFor(() -> "1.1".equals(manager.getUserscript("Alpha").getMeta().getVersion()));
            assertFalse(manager.getUserscript("Alpha").isEnabled());
            assertNull(GmStorage.getValue("Alpha", "seen"));

            // Gone from its address: the user is told and the script stays.
            server.served.clear();
            activity.findViewById(R.id.reinstall).performClick();
            confirm(R.id.positive_button);
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.settings_extensions_reinstall_error),
                    ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString());
            assertTrue(manager.hasUserscript("Alpha"));

            activity.findViewById(R.id.delete).performClick();
            confirm(R.id.positive_button);
            assertFalse(manager.hasUserscript("Alpha"));
            assertTrue(activity.isFinishing());
        }
        // An unknown name closes the screen as it is created.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtensionDetailsActivity.class).putExtra("userscript_name", "Alpha");
        assertTrue(Robolectric.buildActivity(ExtensionDetailsActivity.class, intent).create().get().isFinishing());
    }
}
