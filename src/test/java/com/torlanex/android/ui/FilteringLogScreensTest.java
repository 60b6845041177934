/*
 * Checks that a connection or DNS event posted on the EventBus while protection runs ends up in
 * the filtering log, and that the log's screens act on it. A connection event appears in the
 * launcher and opens LogDetailsActivity. From there its filter row opens the filter's category,
 * and Unblock goes through AddRuleActivity and then removes the added rule. A DNS event's detail
 * screen is opened straight from the stored event, and its rules are grouped under their filter
 * lists. Setup starts protection before each test, and teardown stops it and clears the log, so
 * every test sees only its own events.
 */
package com.torlanex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.filtering.events.EventBus;
import com.torlanex.android.model.filters.Filter;
import com.torlanex.android.model.filters.FilterGroup;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.android.ui.other.EditableItem;
import com.torlanex.corelibs.network.Protocol;
import com.torlanex.corelibs.proxy.ConnectionInfo;
import com.torlanex.dnslibs.proxy.DnsRequestProcessedEvent;
import com.torlanex.filter.NativeFilterRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;

/**
 * The filtering log joined to the app: an event posted on the filtering bus while protection runs
 * appears in the launcher, opens LogDetailsActivity, and its Block / Unblock act on the user
 * filters through AddRuleActivity or the removal of a user rule.
 */
@RunWith(RobolectricTestRunner.class)
public class FilteringLogScreensTest {

    /**
     * Taken from AppComponents in setUp; every service the tests read or change is reached through
     * it.
     */
    private AppComponents components;
    private PreferencesService preferences;

    @Before
    public void startProtection() {
        components = AppComponents.getInstance(RuntimeEnvironment.getApplication());
        preferences = components.preferencesService;
        // The start's database is created first, so that its preset filters do not replace the test's.
        components.databaseHelper.getWritableDatabase();
        // A null prepare result makes VpnService.prepare report that consent is already given, so
        // start() does not wait for a permission screen.
        ShadowVpnService.setPrepareResult(null);
        components.protectionService.start();
    }

    @After
    public void stopProtection() {
        // Stopping protection and clearing the log keeps events from leaking between tests, which
        // count on exactly one entry and on getEvents().get(0).
        components.protectionService.stop();
        components.filteringLogService.clear();
    }

    /**
     * Rows of the detail screen are layouts that hold a TextView with id value; this reads that
     * text and fails with an exception if the row has no such child.
     */
    private static String valueOf(Activity activity, int rowId) {
        return ((TextView) activity.findViewById(rowId).findViewById(R.id.value)).getText().toString();
    }

    /**
     * Unblock and rule removal ask for confirmation first; this presses the positive button of the
     * most recently shown dialog.
     */
    private static void confirmLatestDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
    }

    @Test
    public void blockedConnectionListedShownUnblockedAndRuleRemoved() {
        // Two rules are stored first so the test can check that the new rule is appended after
        // them and that removing it leaves them in place.
        preferences.setUserRulesString("||a.example^\n||b.example^");
        Filter filter = new Filter();
        // Id 2 matches the rule's filterListId below, which is how the detail screen finds the
        // name "Tracking filter".
        filter.setFilterId(2);
        filter.setName("Tracking filter");
        filter.setGroup(FilterGroup.PRIVACY);
        filter.setEnabled(true);
        preferences.setFilters(Collections.singletonList(filter));
        // The launcher is created before the event is posted so its recent_events list is there to
        // receive it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        NativeFilterRule rule = new NativeFilterRule();
        rule.ruleText = "1.2.3.4$network";
        rule.filterListId = 2;
        ConnectionInfo info = new ConnectionInfo(new InetSocketAddress("10.0.0.2", 40000),
                new InetSocketAddress("1.2.3.4", 443), 10100, "com.example.app");
        EventBus.getInstance().postConnectionBlocked(info, rule, Protocol.TCP);
        // The launcher's list is updated through the main looper, so queued work must run before
        // the row count is checked.
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout recent = main.findViewById(R.id.recent_events);
        assertEquals(1, recent.getChildCount());
        // Only the end of the row text is checked; the text before the status and address is not
        // part of this test.
        assertTrue(((TextView) recent.getChildAt(0)).getText().toString().endsWith("BLOCKED  1.2.3.4:443"));
        recent.getChildAt(0).performClick();
        // The intent the row started is reused as-is to build the detail screen, carrying its
        // extras.
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(LogDetailsActivity.class.getName(), details.getComponent().getClassName());

        LogDetailsActivity log = Robolectric.buildActivity(LogDetailsActivity.class, details).setup().get();
        assertEquals("1.2.3.4:443", valueOf(log, R.id.domain_layout));
        assertEquals("tcp://1.2.3.4:443", valueOf(log, R.id.url_layout));
        assertEquals("1.2.3.4$network", valueOf(log, R.id.filtering_rule_layout));
        assertEquals(log.getString(R.string.filtering_status_blocked), ((TextView) log.findViewById(R.id.status)).getText().toString());
        assertEquals(log.getString(R.string.event_type_connection), ((TextView) log.findViewById(R.id.event_type)).getText().toString());
        // For a blocked connection the screen shows Unblock but hides both Block and Open.
        assertEquals(View.GONE, log.findViewById(R.id.block).getVisibility());
        assertEquals(View.GONE, log.findViewById(R.id.open).getVisibility());

        // The filter opens its group, whose switch turns it off
        assertEquals("Tracking filter", ((TextView) log.findViewById(R.id.filter_name)).getText().toString());
        log.findViewById(R.id.filter_name_wrapper).performClick();
        Intent category = shadowOf(log).getNextStartedActivity();
        // Only one filter is stored, so its category list holds a single row.
        LinearLayout filters = Robolectric.buildActivity(FiltersCategoryActivity.class, category).setup().get().findViewById(R.id.list);
        assertEquals(1, filters.getChildCount());
        assertEquals("Tracking filter", ((TextView) filters.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Tapping the row flips the filter's switch, and the change is read back from
        // filterGroupService.
        filters.getChildAt(0).performClick();
        assertFalse(components.filterGroupService.getFilterById(2).isEnabled());

        // Unblock of a rule of a filter list leads to AddRuleActivity, which offers the address
        // with and without the port, the narrowest chosen, limited to the app
        log.findViewById(R.id.unblock).performClick();
        // The detail screen starts AddRuleActivity for a result, so the pending launch is read
        // with getNextStartedActivityForResult rather than getNextStartedActivity.
        Intent addRuleIntent = shadowOf(log).getNextStartedActivityForResult().intent;
        assertEquals(AddRuleActivity.class.getName(), addRuleIntent.getComponent().getClassName());
        AddRuleActivity addRule = Robolectric.buildActivity(AddRuleActivity.class, addRuleIntent).setup().get();
        // The first choice is the exception rule built from the blocking rule's own text, without
        // the port.
        assertEquals("@@1.2.3.4$network", ((TextView) addRule.findViewById(R.id.pattern_1)).getText().toString());
        assertEquals(View.GONE, addRule.findViewById(R.id.pattern_3).getVisibility());
        String added = "@@1.2.3.4:443$network,app=com.example.app";
        // The preselected text is the narrowest form: address with port, plus app= limited to the
        // event's package.
        assertEquals(added, ((EditableItem) addRule.findViewById(R.id.rule_text)).getText().toString());

        addRule.findViewById(R.id.add_rule).performClick();
        assertTrue(addRule.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(addRule).getResultCode());
        // The new rule goes to the end of the user rules, after the two existing ones.
        assertEquals(Arrays.asList("||a.example^", "||b.example^", added), components.userFilter.getRules());
        assertTrue(preferences.isUserFilterEnabled());

        // Back on the details, the rule just added is the one a second tap removes
        shadowOf(log).receiveResult(addRuleIntent, Activity.RESULT_OK, shadowOf(addRule).getResultIntent());
        log.findViewById(R.id.unblock).performClick();
        confirmLatestDialog();
        assertEquals(Arrays.asList("||a.example^", "||b.example^"), components.userFilter.getRules());
    }

    @Test
    public void dnsUserRuleUnblockRemovesOnlyThatRule() {
        // The same rule text is stored in both user filters, so the test can prove that only the
        // DNS user filter loses it.
        preferences.setUserRulesString("||ads.example^");
        preferences.setDnsUserRulesString("||x.example^\n||ads.example^\n||y.example^");
        preferences.setDnsFilteringEnabled(true);

        DnsRequestProcessedEvent dns = new DnsRequestProcessedEvent();
        dns.setDomain("ads.example.");
        dns.setType("A");
        dns.setRules(Arrays.asList("||ads.example^"));
        // With filter list id -3, the detail screen names the DNS user filter, as the filter_name
        // check below shows.
        dns.setFilterListIds(new int[]{-3});
        EventBus.getInstance().postDnsRequestProcessed(dns, "8.8.8.8");

        // Instead of tapping the launcher, the first logged event is wrapped with Parceler under
        // the "event" extra, the way the detail screen reads it.
        Intent details = new Intent(RuntimeEnvironment.getApplication(), LogDetailsActivity.class)
                .putExtra("event", Parcels.wrap(components.filteringLogService.getEvents().get(0)));
        LogDetailsActivity log = Robolectric.buildActivity(LogDetailsActivity.class, details).setup().get();

        // A DNS event carries no app, so the app row is hidden.
        assertEquals(View.GONE, log.findViewById(R.id.app_name_layout).getVisibility());
        // The trailing dot of the fully qualified name is dropped for display.
        assertEquals("ads.example", valueOf(log, R.id.domain_layout));
        assertEquals("8.8.8.8", valueOf(log, R.id.dns_upstream_layout));
        assertEquals(log.getString(R.string.dns_user_filter_name), ((TextView) log.findViewById(R.id.filter_name)).getText().toString());
        // The event type is followed by the DNS record type in parentheses.
        assertEquals(log.getString(R.string.event_type_dns) + " (A)", ((TextView) log.findViewById(R.id.event_type)).getText().toString());
        TextView unblock = log.findViewById(R.id.unblock);
        assertEquals(View.VISIBLE, unblock.getVisibility());
        // Because the matched rule is a user rule, the Unblock button reads as a remove-rule
        // action.
        assertEquals(log.getString(R.string.remove_rule_button), unblock.getText().toString());

        unblock.performClick();
        confirmLatestDialog();
        // Only the middle entry is removed and the other two keep their order; the general user
        // filter keeps its own copy.
        assertEquals(Arrays.asList("||x.example^", "||y.example^"), components.dnsUserFilter.getRules());
        assertEquals(Arrays.asList("||ads.example^"), components.userFilter.getRules());

        // The filter opens the DNS user filter's rules
        log.findViewById(R.id.filter_name_wrapper).performClick();
        Intent userFilter = shadowOf(log).getNextStartedActivity();
        LinearLayout rules = Robolectric.buildActivity(UserFilterActivity.class, userFilter).setup().get().findViewById(R.id.list);
        // With ||ads.example^ gone, ||y.example^ moves from index 2 to index 1.
        assertEquals("||y.example^", ((TextView) rules.getChildAt(1)).getText().toString());
    }

    @Test
    public void rulesOfTwoFiltersAreNumberedByTheirFilter() {
        DnsRequestProcessedEvent dns = new DnsRequestProcessedEvent();
        dns.setDomain("ads.example.");
        dns.setRules(Arrays.asList("||a.example^", "||b.example^", "||c.example^", "||d.example^"));
        // Filter list ids go one per rule: the first two rules come from list 1 and the last two
        // from list 2.
        dns.setFilterListIds(new int[]{1, 1, 2, 2});
        EventBus.getInstance().postDnsRequestProcessed(dns, "8.8.8.8");
        Intent details = new Intent(RuntimeEnvironment.getApplication(), LogDetailsActivity.class)
                .putExtra("event", Parcels.wrap(components.filteringLogService.getEvents().get(0)));
        LinearLayout list = Robolectric.buildActivity(LogDetailsActivity.class, details).setup().get().findViewById(R.id.filter_list_layout);

        // Each filter header is followed by its rules, numbered as filter-rule; for example the
        // second rule of list 2 is "Rule 2-2".
        String[] titles = {"Filter 1", "Rule 1-1", "Rule 1-2", "Filter 2", "Rule 2-1", "Rule 2-2"};
        for (int i = 0; i < titles.length; i++) {
            // Indices 0 and 3 are header rows, whose text is in filter_name_description; the rest
            // are rule rows read from title. For example, i = 4 reads "Rule 2-1".
            View title = list.getChildAt(i).findViewById(i % 3 == 0 ? R.id.filter_name_description : R.id.title);
            assertEquals(titles[i], ((TextView) title).getText().toString());
        }
    }
}
