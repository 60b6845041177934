/*
 * Opens AppsManagementPackageActivity for one package and drains the main looper, so its loading
 * has finished, then works its switches, menu and dialogs. Rule switches are checked against
 * FilteringSettings and against what a reopened screen shows. The HTTPS switch is checked against
 * the certificate service, swapped by reflection for one that reports a system certificate store.
 * The chart is checked against traffic recorded through ConnectionStats. A result code of -1,
 * Activity.RESULT_OK, tells the caller that rules or statistics changed.
 */
package com.torlanex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.filtering.api.CertificateStoreType;
import com.torlanex.android.filtering.api.LocalVpnService;
import com.torlanex.android.filtering.events.ConnectionStats;
import com.torlanex.android.filtering.filter.FilteringSettings;
import com.torlanex.android.service.CertificateService;
import com.torlanex.android.service.CertificateServiceImpl;
import com.torlanex.android.service.ProtectionService;
import com.torlanex.android.ui.other.SwitchTextItem;
import com.torlanex.android.ui.utils.UiHelper;
import com.torlanex.android.ui.views.chart.ChartPoint;
import com.torlanex.android.ui.views.chart.ChartSeries;
import com.torlanex.android.ui.views.chart.LineChart;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The per-app screen: rule switches saved and applied, HTTPS per app, the traffic chart and
 * clearing the statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsManagementPackageActivityTest {

    private static final String PACKAGE = "com.example.browser";

    private static AppsManagementPackageActivity open() {
        Intent intent = AppsManagementPackageActivity.createIntent(RuntimeEnvironment.getApplication(), PACKAGE);
        ActivityController<AppsManagementPackageActivity> controller = Robolectric.buildActivity(AppsManagementPackageActivity.class, intent).setup();
        // setup() returns before tasks posted to the main looper have run; idling runs them, so
        // the switches and chart hold loaded values.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static SwitchTextItem item(AppsManagementPackageActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void ruleSwitchesAreSavedAndApplied() throws Exception {
        AppComponents components = AppComponents.getInstance(RuntimeEnvironment.getApplication());
        // With STARTED stored as the last status, the screen treats protection as running, so the
        // saved rule change leads to a VPN service start, checked below.
        components.preferencesService.setLastProtectionStatus(ProtectionService.ProtectionStatus.STARTED);
        AppsManagementPackageActivity activity = open();
        assertTrue(item(activity, R.id.filterTraffic).isChecked());
        assertTrue(FilteringSettings.getInstance().isPackageFiltered(PACKAGE));

        // Two switches are turned off; filterTraffic takes effect in FilteringSettings at once,
        // and both stay off on a reopened screen while allowWifi stays on.
        item(activity, R.id.allowMobile).performClick();
        item(activity, R.id.filterTraffic).performClick();
        assertFalse(FilteringSettings.getInstance().isPackageFiltered(PACKAGE));
        // The running protection was restarted to apply them.
        Intent started = null;
        // The start arrives asynchronously; up to 100 polls at 50 ms, about 5 seconds, before
        // started must be the VPN intent.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(LocalVpnService.class.getName(), started.getComponent().getClassName());
        // The caller learns that the rules changed.
        assertEquals(-1, shadowOf(activity).getResultCode());

        AppsManagementPackageActivity reopened = open();
        assertFalse(item(reopened, R.id.filterTraffic).isChecked());
        assertFalse(item(reopened, R.id.allowMobile).isChecked());
        assertFalse(item(reopened, R.id.allowOffScreenMobile).isChecked());
        assertTrue(item(reopened, R.id.allowWifi).isChecked());
    }

    @Test
    public void httpsSwitchGoesThroughCertificateService() throws Exception {
        AppComponents components = AppComponents.getInstance(RuntimeEnvironment.getApplication());
        CertificateService certificates = components.certificateService;

        // HTTPS filtering off: a tap only offers the settings, the app's rule stays.
        AppsManagementPackageActivity activity = open();
        assertFalse(item(activity, R.id.filterHttps).isChecked());
        // With HTTPS filtering off globally, a tap only shows a dialog: the switch stays off and
        // the app's stored rule stays true.
        item(activity, R.id.filterHttps).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(item(activity, R.id.filterHttps).isChecked());
        assertTrue(components.ruleService.getAppRules(activity, PACKAGE).isHttpsFiltering());

        // HTTPS filtering on, the CA in the system store: the switch turns it off and on per app.
        Field field = AppComponents.class.getField("certificateService");
        field.setAccessible(true);
        field.set(components, new CertificateServiceImpl(RuntimeEnvironment.getApplication()) {
            @Override
            public CertificateStoreType getCertificateStoreType() {
                return CertificateStoreType.SYSTEM;
            }
        });
        try {
            components.certificateService.setHttpsEnabled(true);
            activity = open();
            assertTrue(item(activity, R.id.filterHttps).isChecked());
            item(activity, R.id.filterHttps).performClick();
            // Each tap flips per-app HTTPS in both the certificate service and the stored app
            // rules.
            assertFalse(components.certificateService.isHttpsFilteringEnabledForApp(PACKAGE));
            assertFalse(components.ruleService.getAppRules(activity, PACKAGE).isHttpsFiltering());
            item(activity, R.id.filterHttps).performClick();
            assertTrue(components.certificateService.isHttpsFilteringEnabledForApp(PACKAGE));
        } finally {
            field.set(components, certificates);
        }
    }

    @Test
    public void chartShowsCountedTrafficAndClearingEmptiesIt() throws Exception {
        // 3000 and 7000 bytes are recorded for the package; summing y over every point of every
        // series must give 10000, so both counts are charted and nothing else.
        ConnectionStats.addTraffic(1, PACKAGE, 3000, 7000, false);
        AppsManagementPackageActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trafficLayout).getVisibility());

        long charted = 0;
        for (ChartSeries series : chartLines(activity)) {
            for (ChartPoint point : series.points) {
                charted += point.y;
            }
        }
        assertEquals(10000, charted);

        // Clear comes from the menu and is confirmed with the dialog's positive button; the looper
        // is then idled so the clearing finishes before the checks.
        shadowOf(activity).clickMenuItem(R.id.clear_statistics);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.trafficLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subtitleTitle).getVisibility());
        // Afterwards the total shows 0 bytes and the statistics provider has nothing for the
        // package from the epoch on.
        assertEquals(UiHelper.formatTraffic(activity, 0L), ((TextView) activity.findViewById(R.id.traffic_total)).getText().toString());
        assertNull(AppComponents.getInstance(activity).statisticsProvider.getTrafficStats(PACKAGE, new java.util.Date(0), null));
        assertEquals(-1, shadowOf(activity).getResultCode());
    }

    @Test
    public void sharedPackageTrafficShownWhenTheAppHasNone() {
        // Traffic is recorded only for the package passed in the "packages" extra, yet the chart
        // layout is shown on the screen for com.example.mail.
        ConnectionStats.addTraffic(1, "com.example.shared", 3000, 7000, false);
        Intent intent = AppsManagementPackageActivity.createIntent(RuntimeEnvironment.getApplication(), "com.example.mail")
                .putExtra("packages", new String[]{"com.example.shared"});
        AppsManagementPackageActivity activity = Robolectric.buildActivity(AppsManagementPackageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trafficLayout).getVisibility());
    }

    @SuppressWarnings("unchecked")
    private static List<ChartSeries> chartLines(AppsManagementPackageActivity activity) throws Exception {
        // Reads the private lines list of the LineChart view by reflection, giving the series the
        // chart draws with their points.
        Field lines = LineChart.class.getDeclaredField("lines");
        lines.setAccessible(true);
        return (List<ChartSeries>) lines.get(activity.findViewById(R.id.chartContent));
    }
}
