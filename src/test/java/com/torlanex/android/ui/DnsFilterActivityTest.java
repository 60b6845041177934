/*
 * Exercises DnsFilterActivity under Robolectric against the shared DnsFilterService and DnsService
 * from AppComponents. Each test reaches the screen through MainActivity's drawer in open(), then
 * checks the views and reads the services back to confirm the change was stored. A filter is
 * imported in the background, so awaitFilter polls the service until the filter appears and then
 * drains the main looper before the UI is checked. The third test serves a list from a JDK
 * HttpServer bound to the loopback address and stops it in a finally block.
 */
package com.torlanex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;
import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.model.filters.DnsFilter;
import com.torlanex.android.service.DnsFilterService;
import com.torlanex.android.ui.other.SwitchTextItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The DNS filtering screen from the launcher's drawer: its switches, a filter added from a list
 * served on this machine and from a file, toggled and reset.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsFilterActivityTest {

    /**
     * Taken from the application-wide AppComponents instance, so it is the same service the
     * activity writes to.
     */
    private final DnsFilterService dnsFilterService = AppComponents.getInstance(RuntimeEnvironment.getApplication()).dnsFilterService;

    /**
     * Lays the list out 1080 pixels wide with unbounded height so the requested row has a bound
     * view holder; without it findViewHolderForAdapterPosition returns null.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static DnsFilterActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigation = main.findViewById(R.id.navigation);
        // Selecting the drawer item may start more than one activity, so the loop below skips
        // started intents until one targets DnsFilterActivity, and that intent builds the screen
        // with whatever extras the drawer put on it.
        main.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_dns_filtering));
        Intent started = shadowOf(main).getNextStartedActivity();
        while (!DnsFilterActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(main).getNextStartedActivity();
        }
        return Robolectric.buildActivity(DnsFilterActivity.class, started).setup().get();
    }

    /** Waits for the background import of the filter from the address, then runs the UI thread. */
    private DnsFilter awaitFilter(String url) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds, before failing with the address that never
        // showed up.
        for (int i = 0; i < 200; i++) {
            for (DnsFilter filter : dnsFilterService.getFilters()) {
                if (url.equals(filter.getSubscriptionUrl())) {
                    // The filter can be in the service before its import has posted to the UI
                    // thread, so the extra 100 ms and the idle let the toast and list refresh run
                    // before the caller checks them.
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idle();
                    return filter;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not added: " + url);
    }

    @Test
    public void switchesAreKeptAcrossARestartOfTheScreen() {
        DnsFilterActivity activity = open();
        assertEquals(activity.getString(R.string.dns_filtering_title), activity.getSupportActionBar().getTitle().toString());
        SwitchTextItem dnsSwitch = activity.findViewById(R.id.dns_filtering_switch);
        // Filtering starts off, and the add button stays disabled until the DNS switch is turned
        // on.
        assertFalse(dnsSwitch.isChecked());
        assertFalse(activity.findViewById(R.id.add_dns_filter).isEnabled());
        dnsSwitch.performClick();
        ((SwitchTextItem) activity.findViewById(R.id.user_filter_layout)).getSwitchView().performClick();
        assertTrue(activity.findViewById(R.id.add_dns_filter).isEnabled());

        // A second controller with no intent builds a fresh screen, which can only show the
        // switches from stored state.
        ActivityController<DnsFilterActivity> restarted = Robolectric.buildActivity(DnsFilterActivity.class).setup();
        assertTrue(((SwitchTextItem) restarted.get().findViewById(R.id.dns_filtering_switch)).isChecked());
        assertFalse(((SwitchTextItem) restarted.get().findViewById(R.id.user_filter_layout)).isChecked());
        assertTrue(AppComponents.getInstance(activity).dnsService.isDnsFilteringEnabled());
        assertFalse(dnsFilterService.isUserFilterEnabled());
    }

    @Test
    public void invalidAddressIsToldOnTheThemesSnackbar() {
        // Turned on in the service first, since the add button is disabled while DNS filtering is
        // off.
        AppComponents.getInstance(RuntimeEnvironment.getApplication()).dnsService.setDnsFilteringEnabled(true);
        DnsFilterActivity activity = open();
        activity.findViewById(R.id.add_dns_filter).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.filter_url)).setText("not an address");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.add_filter_invalid_url), message.getText().toString());
        // The snackbar text view sits two levels inside the snackbar's layout, whose ColorDrawable
        // background is compared with the app's snackbar color.
        View bar = (View) message.getParent().getParent();
        assertEquals(activity.getColor(R.color.snackbarBackgroundColor), ((ColorDrawable) bar.getBackground()).getColor());
    }

    @Test
    public void filterFromALocalServerAndAFileIsListedToggledAndReset() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back when the address is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dns.txt", exchange -> {
            // One title line and two rules, so the import takes the title as the name and counts 2
            // rules, as the toast and row summary check.
            byte[] body = "! Title: Local DNS list\n||ads.example^\n||track.example^\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            AppComponents.getInstance(RuntimeEnvironment.getApplication()).dnsService.setDnsFilteringEnabled(true);
            DnsFilterActivity activity = open();
            RecyclerView list = activity.findViewById(R.id.dns_filters_list);
            // Two filters are listed before any add, so the one from the address lands at position
            // 2 and the file's makes four.
            assertEquals(2, list.getAdapter().getItemCount());

            // From the address typed in the add dialog
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/dns.txt";
            activity.findViewById(R.id.add_dns_filter).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.filter_url)).setText(url);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            awaitFilter(url);
            assertEquals("Local DNS list added, rules: 2", ShadowToast.getTextOfLatestToast());
            assertEquals(3, list.getAdapter().getItemCount());
            View added = row(list, 2);
            assertEquals("Local DNS list", ((TextView) added.findViewById(R.id.filter_title)).getText().toString());
            assertEquals("2 rules", ((TextView) added.findViewById(R.id.filter_summary)).getText().toString());

            // From a file the picker hands back
            File file = new File(activity.getCacheDir(), "blocklist.txt");
            Files.write(file.toPath(), "||one.example^\n".getBytes(StandardCharsets.UTF_8));
            activity.findViewById(R.id.add_dns_filter).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.choose_file).performClick();
            // The picker is not run; receiveResult hands the activity a file Uri as if one had
            // been chosen, and the filter is then found under that Uri string as its subscription
            // address.
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            DnsFilter fromFile = awaitFilter(Uri.fromFile(file).toString());
            assertEquals("blocklist.txt", fromFile.getName());
            assertEquals(1, fromFile.getRulesCount());
            assertEquals(4, list.getAdapter().getItemCount());

            // Toggled off in the list, then the defaults put back from the menu
            ((SwitchCompat) row(list, 2).findViewById(R.id.filter_switch)).performClick();
            // Row 2's switch turns off the filter the service holds under 10000; after the reset
            // that id is gone and the list is back to its two starting rows.
            assertFalse(dnsFilterService.getFilter(10000).isEnabled());
            shadowOf(activity).clickMenuItem(R.id.menu_reset);
            ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
            assertNull(dnsFilterService.getFilter(10000));
            assertEquals(2, list.getAdapter().getItemCount());
        } finally {
            // Stopped with no delay so the port is freed even when an assertion failed.
            server.stop(0);
        }
    }
}
