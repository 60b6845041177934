/*
 * Tests the Extensions screen through ExtensionsActivity against the shared UserscriptManager,
 * with a fresh UserscriptServer per test whose served map decides what each address returns.
 * Adding a script is a chain of dialogs: the add dialog loads the location in the background, then
 * an info dialog shows the header and Add installs it, with an overwrite question when the name
 * already exists. The helpers click a dialog button and drain the main looper, and waitFor polls
 * until the next dialog or error shows up. The premium flag gates the whole module, as the first
 * two tests show from both sides.
 */
package com.torlanex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.service.UserscriptManager;
import com.torlanex.android.service.UserscriptServer;
import com.torlanex.android.ui.fragments.SettingsExtensionsFragment;
import com.torlanex.android.ui.other.EditableItem;
import com.torlanex.android.ui.other.SwitchTextCellItem;
import com.torlanex.android.ui.other.SwitchTextItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Extensions screen (SettingsExtensionsFragment in ExtensionsActivity), reached from the
 * drawer: scripts added from a server on this machine and from a chosen file, the overwrite
 * question, the error for a bad source, row toggles, reset and the premium gate.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionsActivityTest {

    private UserscriptServer server;
    private Map<String, String> served;
    private UserscriptManager manager;

    /**
     * A new server for each test, closed in tearDown, so what one test serves does not reach
     * another.
     */
    @Before
    public void setUp() throws Exception {
        manager = AppComponents.getInstance(RuntimeEnvironment.getApplication()).userscriptManager;
        server = new UserscriptServer();
        served = server.served;
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String url(String path) {
        return server.url(path);
    }

    /**
     * Polls up to 200 times at 25 ms, about 5 seconds, idling the main looper each round so
     * results posted by background work are delivered; the final assert fails the test if the
     * condition never held. ExtensionDetailsActivityTest uses it too.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void click(Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types the location into the add dialog and presses Next: the info dialog of the loaded
     * script comes up.
     */
    private static Dialog next(Activity activity, String location) throws InterruptedException {
        activity.findViewById(R.id.add_extension).performClick();
        Dialog addDialog = ShadowDialog.getLatestDialog();
        ((EditableItem) addDialog.findViewById(R.id.path)).setText(location);
        click(addDialog, R.id.positive_button);
        // The add dialog may stay showing under the info dialog or be dismissed, so either case
        // counts as the load having finished, and the caller gets whatever dialog is latest.
        waitFor(() -> ShadowDialog.getLatestDialog() != addDialog || !addDialog.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static int rows(Activity activity) {
        // Counts the ListView's adapter rows, which include the two bundled scripts present before
        // any add.
        return ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount();
    }

    private static ExtensionsActivity open() {
        ExtensionsActivity activity = Robolectric.buildActivity(ExtensionsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void extensionsAreAddedFromAServerAndAFileToggledAndReset() throws Exception {
        // Premium is set first, since without it the module switch is off and the add button
        // disabled, as withoutPremiumTheModuleStaysOff checks.
        AppComponents.getInstance(RuntimeEnvironment.getApplication()).preferencesService.setPremium(true);
        // The drawer leads here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.navigation)).getMenu().findItem(R.id.nav_extensions));
        assertEquals(ExtensionsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ExtensionsActivity activity = open();
        assertTrue(((SwitchTextItem) activity.findViewById(R.id.switchItem)).isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.premium_warning).getVisibility());
        // Two rows before any add; the reset at the end returns to this count.
        assertEquals(2, rows(activity));

        // From a URL: the info dialog shows the header, Add installs it.
        served.put("/a.user.js", UserscriptServer.script("Alpha", "1.0", "https://a.example/*"));
        Dialog info = next(activity, url("/a.user.js"));
        String text = ((TextView) info.findViewById(R.id.message)).getText().toString();
        assertTrue(text, text.contains("1.0") && text.contains("https://a.example/*") && text.contains("https://example.org/*"));
        click(info, R.id.positive_button);
        assertEquals(3, rows(activity));
        assertTrue(manager.hasUserscript("Alpha"));

        // The same name again: replaced after the overwrite question.
        served.put("/a.user.js", UserscriptServer.script("Alpha", "1.1", "https://a.example/*"));
        // Add on the info dialog for a name already installed brings up the overwrite question
        // instead of installing; only its positive button replaces the script, so the row count
        // stays at 3.
        click(next(activity, url("/a.user.js")), R.id.positive_button);
        Dialog overwrite = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.settings_extensions_dialog_name_exists_message),
                ((TextView) overwrite.findViewById(R.id.title)).getText().toString());
        click(overwrite, R.id.positive_button);
        assertEquals(3, rows(activity));
        assertEquals("1.1", manager.getUserscript("Alpha").getMeta().getVersion());

        // Not a userscript: the field shows the error and the user is told.
        served.put("/page.html", "<html></html>");
        activity.findViewById(R.id.add_extension).performClick();
        Dialog addDialog = ShadowDialog.getLatestDialog();
        EditableItem path = addDialog.findViewById(R.id.path);
        path.setText(url("/page.html"));
        click(addDialog, R.id.positive_button);
        waitFor(path::isErrorVisible);
        assertEquals(activity.getString(R.string.settings_extensions_dialog_error),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString());

        // A file chosen in the picker is loaded at once.
        File file = new File(activity.getCacheDir(), "b.user.js");
        Files.write(file.toPath(), UserscriptServer.script("Beta", "2.0", "*://b.example/*").getBytes(StandardCharsets.UTF_8));
        // The browse button is on the add dialog still open from the failed load; the picker
        // intent is answered with a file Uri, and the script loads without pressing Next.
        addDialog.findViewById(R.id.browse).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> ShadowDialog.getLatestDialog() != addDialog);
        click(ShadowDialog.getLatestDialog(), R.id.positive_button);
        assertEquals(4, rows(activity));

        // A row's switch turns the script off; a tap on the row opens its details.
        ListView list = activity.findViewById(R.id.list);
        // getView with a null convertView builds a fresh row for position 3, the last of the four,
        // which is the script added from the file.
        SwitchTextCellItem row = (SwitchTextCellItem) list.getAdapter().getView(3, null, list);
        assertEquals("Beta", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.getSwitchView().performClick();
        assertFalse(manager.getUserscript("Beta").isEnabled());
        row.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExtensionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Beta", details.getStringExtra("userscript_name"));

        // Reset leaves the bundled scripts only.
        SettingsExtensionsFragment fragment = (SettingsExtensionsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Reset is driven through the fragment's menu handler with a RoboMenuItem and then
        // confirmed in its dialog.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reset));
        click(ShadowDialog.getLatestDialog(), R.id.positive_button);
        assertEquals(2, rows(activity));
        assertFalse(manager.hasUserscript("Alpha"));
    }

    @Test
    public void withoutPremiumTheModuleStaysOff() {
        // Premium is not set here, so the module switch is off and cannot be clicked, the warning
        // shows and the add button is disabled.
        ExtensionsActivity activity = open();
        SwitchTextItem moduleSwitch = activity.findViewById(R.id.switchItem);
        assertFalse(moduleSwitch.isChecked());
        assertFalse(moduleSwitch.getSwitchView().isClickable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.premium_warning).getVisibility());
        assertFalse(activity.findViewById(R.id.add_extension).isEnabled());
        assertFalse(manager.isEnabled());
    }

    @Test
    public void aSharedLinkOpensTheAddDialogWithItsLocation() {
        // The location has its own query, so Uri.encode escapes its ? and = before it goes into
        // the location parameter; the path field must then show it decoded, equal to the original
        // string.
        String location = url("/shared.user.js?v=2");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtensionsActivity.class)
                .setData(Uri.parse("torlanex://add_userscript?location=" + Uri.encode(location) + "&title=Shared"));
        Robolectric.buildActivity(ExtensionsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        EditableItem path = ShadowDialog.getLatestDialog().findViewById(R.id.path);
        assertEquals(location, path.getText().toString());
    }
}
