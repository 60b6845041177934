/*
 * Shows one app's network statistics and editable firewall and filtering rules. onCreate takes the
 * shared services from AppComponents, and handleIntent reads the package, interval, network type
 * and shared package names from the intent, loads the package's AppRules and snapshots six of its
 * flags. It then calls bindPackageView, which wires the switches and spinners and ends with
 * reloadStatistics, which loads totals and a chart series and hands them to updateStatistics. Each
 * switch change flows through onFilterSwitchChanged, which edits appRules, saves it through
 * RuleService and calls applySettings on ProtectionService. updateIcons compares the rules with
 * the snapshot to set the activity result, tech info is built on a background thread, and
 * statistics events refresh the screen while it is started.
 */
package com.torlanex.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.apps.AppIconLoader;
import com.torlanex.android.apps.AppNameUtils;
import com.torlanex.android.events.EventBus;
import com.torlanex.android.events.StatisticsChangedListener;
import com.torlanex.android.filtering.api.CertificateStoreType;
import com.torlanex.android.filtering.api.FilteringPackageUtils;
import com.torlanex.android.filtering.commons.CertificateChecker;
import com.torlanex.android.filtering.commons.PackageUtils;
import com.torlanex.android.filtering.filter.AppRules;
import com.torlanex.android.filtering.filter.FilteredUids;
import com.torlanex.android.filtering.filter.NetworkType;
import com.torlanex.android.filtering.filter.NetworkTypeUtils;
import com.torlanex.android.model.TrafficStats;
import com.torlanex.android.model.enums.TimeInterval;
import com.torlanex.android.service.CertificateService;
import com.torlanex.android.service.FilterService;
import com.torlanex.android.service.ProtectionService;
import com.torlanex.android.service.RuleService;
import com.torlanex.android.service.StatisticsProvider;
import com.torlanex.android.service.license.LicenseController;
import com.torlanex.android.ui.dialog.DialogFactory;
import com.torlanex.android.ui.other.SwitchTextItem;
import com.torlanex.android.ui.other.chart.PlotterFactory;
import com.torlanex.android.ui.utils.ConfirmDialogs;
import com.torlanex.android.ui.utils.PackageSwitchHelper;
import com.torlanex.android.ui.utils.SnackbarHelper;
import com.torlanex.android.ui.utils.ThemeLocaleUtils;
import com.torlanex.android.ui.utils.UiHelper;
import com.torlanex.android.ui.utils.ViewHelper;
import com.torlanex.android.ui.views.chart.LineChart;
import com.torlanex.commons.concurrent.ThreadManager;
import com.torlanex.kit.compatibility.CompatibilityChecks;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most methods read the fields below rather than take arguments. handleIntent must fill
 * packageName, appRules and the snapshot flags before bindPackageView and the switch handlers run.
 */
public class AppsManagementPackageActivity extends SimpleBaseActivity implements StatisticsChangedListener {
    private static final Logger logger = LoggerFactory.getLogger(AppsManagementPackageActivity.class);

    private StatisticsProvider statisticsProvider;
    private CertificateService certificateService;
    private ProtectionService protectionService;
    private CertificateStoreType certificateStoreType;
    private FilterService filterService;
    private LicenseController licenseService;
    private Context context;

    /**
     * These six flags are a snapshot of appRules taken in handleIntent. hasChangedRules compares
     * the live rules against them, and onNewIntent clears them to false before a new package is
     * loaded. If getAppRules returns null, they stay false.
     */
    private boolean trafficFiltering;
    private boolean wifi;
    private boolean mobileData;
    private boolean adBlocking;
    private boolean wifiScreenOff;
    private boolean mobileDataScreenOff;

    /**
     * Outside packageName, the values down to trafficSaved are written by reloadStatistics and
     * painted by updateStatistics. When the provider has no stats, all the counters are reset to
     * zero.
     */
    private String packageName = null;
    private String appLabel = null;
    private String trafficSummary = null;
    private Map<Date, Long> trafficByDate = null;
    private int bannerCount = 0;
    private int threatCount = 0;
    private int trackerCount = 0;
    private long requestCount = 0;
    private long trafficTotal = 0L;
    private long trafficSaved = 0L;
    private boolean isSystemPackage = false;
    private boolean packageDeleted = false;
    /**
     * Switch handlers mutate this object in place and then hand it to ruleService.saveRules.
     * initSwitches, updateSwitchesEnabled and updateHttpsSwitch read it without a null check.
     */
    private AppRules appRules;
    /**
     * These defaults apply until handleIntent or onRestoreInstanceState replaces them. The
     * spinners and reloadStatistics then keep interval and networkType up to date.
     */
    private TimeInterval interval = TimeInterval.SEVEN_DAYS;
    private NetworkType networkType = NetworkType.ANY;
    private RuleService ruleService;
    /**
     * True when the package shown is this app itself. bindPackageView then disables the whole
     * settings block, and showPackageWarning shows the self-filtering text.
     */
    private boolean isOwnPackage;
    /**
     * Filled from the "packages" extra. These names are added to the statistics totals and the
     * chart history, and they are listed in the tech info of the removed-rules entry.
     */
    private String[] sharedPackages = null;

    /**
     * Written by loadTechInfo on a worker thread and read by the tech info dialog and
     * copyTechInfo. It stays null until buildTechInfo returns.
     */
    private String techInfo = null;

    /**
     * Orders by String.compareTo on packageName, so "a.b" sorts before "a.c" and upper case sorts
     * before lower case.
     */
    private static int comparePackageNames(PackageInfo packageInfo1, PackageInfo packageInfo2) {
        return packageInfo1.packageName.compareTo(packageInfo2.packageName);
    }

    /**
     * Starts from the stats of packageName (empty stats when it has none but a shared package has
     * traffic) and merges in each shared package whose stats are non-null with a positive total.
     * Shared packages with no traffic add nothing.
     */
    private TrafficStats loadTrafficStats(StatisticsProvider statisticsProvider, Date fromDate) {
        TrafficStats statsForCurrentPackage = statisticsProvider.getTrafficStats(this.packageName, fromDate, this.networkType);

        String[] sharedPackageNames = this.sharedPackages;
        if (sharedPackageNames != null) {
            for (String sharedPackageName : sharedPackageNames) {
                TrafficStats sharedPackageStats = statisticsProvider.getTrafficStats(sharedPackageName, fromDate, this.networkType);
                if ((sharedPackageStats != null) && (sharedPackageStats.getTotal() > 0)) {
                    if (statsForCurrentPackage == null) {
                        statsForCurrentPackage = new TrafficStats();
                    }
                    statsForCurrentPackage.merge(sharedPackageStats);
                }
            }
        }

        return statsForCurrentPackage;
    }

    /**
     * Returns the uid, followed by every other package under that uid, one per line. For example,
     * uid 10123 holding the current package and "x.y" gives "10123 shared with:\nx.y". A uid
     * holding only the current package gives just "10123".
     */
    private String buildSharedPackagesText(String packageName, int uid) {
        StringBuilder sharedTextBuilder = new StringBuilder();
        sharedTextBuilder.append(uid);

        List<PackageInfo> pkgs = PackageUtils.getPackageInfosForUid(this.context, uid);

        List<String> sharedPackages = new ArrayList<>();
        for (PackageInfo pkg : pkgs) {
            if (!packageName.equals(pkg.packageName)) {
                sharedPackages.add(pkg.packageName);
            }
        }

        if (sharedPackages.size() > 0) {
            sharedTextBuilder.append(" shared with:\n");
            sharedTextBuilder.append(StringUtils.join(sharedPackages, "\n"));
        }

        return sharedTextBuilder.toString();
    }

    /**
     * Queries packageName together with every shared package in one list, so the chart covers the
     * same set of apps as the totals from loadTrafficStats. Unlike that method, shared packages
     * with zero traffic are not skipped here.
     */
    private Map<Date, Long> loadTrafficHistory(StatisticsProvider statisticsProvider, Date fromTime, Date toTime, TimeUnit timeUnit) {
        List<String> packages = new ArrayList<>();
        packages.add(packageName);
        if (this.sharedPackages != null) {
            Collections.addAll(packages, this.sharedPackages);
        }

        return statisticsProvider.getTrafficHistory(packages, fromTime, toTime, timeUnit, networkType);
    }

    /**
     * An absent interval becomes SEVEN_DAYS, but networkType must not be null because getInt is
     * called on it. Request code 1 lets the caller read the RESULT_OK or RESULT_CANCELED set by
     * updateIcons or by clearing statistics.
     */
    public static void start(Activity activity, String packageName, TimeInterval interval, NetworkType networkType, boolean packageDeleted, Set<String> sharedPackageNames) {
        Intent intent = new Intent(activity, AppsManagementPackageActivity.class);
        intent.putExtra("package", packageName);
        intent.putExtra("interval", (interval == null) ? TimeInterval.SEVEN_DAYS : interval);
        intent.putExtra("network_type", networkType.getInt());
        intent.putExtra("package_deleted", packageDeleted);
        if (sharedPackageNames != null) {
            // Intent extras carry a String[], so the set is copied into an array of the same size.
            // The order follows the set's iteration order.
            String[] sharedPackageNamesArr = new String[sharedPackageNames.size()];
            sharedPackageNames.toArray(sharedPackageNamesArr);
            intent.putExtra("packages", sharedPackageNamesArr);
        }

        activity.startActivityForResult(intent, 1);
    }

    /**
     * Uses the defaults of createIntent and starts without a request code, so no result reaches
     * the caller.
     */
    public static void launch(Context context, String packageName) {
        context.startActivity(createIntent(context, packageName));
    }

    /**
     * Positive button of the "HTTPS unavailable" dialog. It closes the dialog and moves to the
     * global HTTPS settings screen.
     */
    private void openHttpsSettings(DialogInterface dialog, int which) {
        dialog.dismiss();
        HttpsFilteringActivity.start(this);
    }

    /**
     * The fields are replaced only when the intent has a "package" extra. Without it, the view is
     * rebound from the fields already held. Rules are loaded before bindPackageView because that
     * method reads appRules right away.
     */
    private void handleIntent(Intent intent) {
        if ((intent != null) && (intent.hasExtra("package"))) {
            this.packageName = intent.getStringExtra("package");
            this.packageDeleted = intent.getBooleanExtra("package_deleted", false);

            // -1 is passed to NetworkType.fromInt when the extra is absent, as with intents not
            // built by start or createIntent.
            int networkTypeInt = intent.getIntExtra("network_type", -1);
            this.networkType = NetworkType.fromInt(networkTypeInt);

            this.appLabel = AppNameUtils.getAppName(this.context, this.packageName);
            this.isSystemPackage = FilteringPackageUtils.isSystemApp(this.packageName);

            if (intent.hasExtra("packages")) {
                this.sharedPackages = intent.getStringArrayExtra("packages");
            }

            // Compared with this app's own package name, from Context.getPackageName.
            isOwnPackage = packageName.equals(getPackageName());

            this.appRules = this.ruleService.getAppRules(this.context, this.packageName);
            if (this.appRules != null) {
                this.trafficFiltering = this.appRules.isTrafficFiltering();
                this.wifi = this.appRules.isWifi();
                this.mobileData = this.appRules.isMobileData();
                this.adBlocking = this.appRules.isAdBlocking();
                this.wifiScreenOff = this.appRules.isWifiScreenOff();
                this.mobileDataScreenOff = this.appRules.isMobileDataScreenOff();
            }

            // Reads the TimeInterval that start or createIntent stored as a Serializable extra.
            this.interval = ((TimeInterval)intent.getSerializableExtra("interval"));

            setTitle(this.appLabel);
        }

        // The chart starts hidden each time an intent is handled, and tapping the big stats block
        // toggles it.
        final View chartLayout = findViewById(R.id.chartWrapper);
        chartLayout.setVisibility(View.GONE);

        findViewById(R.id.bigStats).setOnClickListener((view) -> toggleVisibility(chartLayout, view));

        bindPackageView();

        // Built off the UI thread because it queries PackageManager and may list every filtered
        // package. Any warning is posted back through runOnUiThread.
        ThreadManager.execute(this::loadTechInfo);
    }

    /**
     * Opens the system app-details page for packageName. If no activity resolves, or the launch is
     * denied, it only logs a warning and the screen stays as it is.
     */
    private void openAppSettings(View viewInfoButton) {
        String packageName = this.packageName;

        Intent intent = null;

        try {
            Uri uri = Uri.parse("package:" + packageName);
            intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setData(uri);

            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ex) {
            logger.warn("Settings activity for {} not found!", intent);
        }
    }

    /**
     * Raises the toolbar only when the scroll leaves the top, and lowers it when it returns. For
     * example, 0 to 40 turns elevation on, 40 to 0 turns it off, and 40 to 80 changes nothing.
     */
    private void onScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if ((scrollY > 0) && (oldScrollY <= 0)) {
            UiHelper.setToolbarElevation(this, true);
        } else if ((scrollY <= 0) && (oldScrollY >= 0)) {
            UiHelper.setToolbarElevation(this, false);
        }
    }

    /**
     * Any state other than GONE, including INVISIBLE, counts as shown, so the next tap hides the
     * chart.
     */
    private static void toggleVisibility(View chartLayout, View bigStatsView) {
        if (chartLayout.getVisibility() == View.GONE) {
            chartLayout.setVisibility(View.VISIBLE);
        } else {
            chartLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shared listener that initSwitchListeners attaches to every rule switch. It dispatches on the
     * view's tag, which must be an Integer equal to one of the R.id values; a missing tag throws.
     * A tag that matches no branch still goes through the refresh, save and apply steps.
     */
    private void onFilterSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        Integer tag = (Integer)buttonView.getTag();

        if (tag == null) {
            throw new IllegalArgumentException("The tag is empty for the compound button:" + buttonView);
        }

        // Stays true for every accepted change, so applySettings follows saveRules. Only the
        // undone case below skips it.
        boolean needUpdateProtectionService = true;

        // Turning off a package switch while the rules are not editable is undone. The switch is
        // re-checked, the switches are rebound, and neither saveRules nor applySettings runs.
        boolean disableSwitch = (PackageSwitchHelper.isPackageSwitch(tag)) && (!buttonView.isChecked());
        if ((disableSwitch) && (!this.ruleService.isRulesEditable(this)))
        {
            buttonView.setChecked(true);
            initSwitches();

            needUpdateProtectionService = false;
        } else {
            // The Integer tag is unboxed here, so this is a numeric comparison with the view id
            // and not a reference comparison.
            if (R.id.filterTraffic == tag) {
                this.appRules.setTrafficFiltering(isChecked);
            } else if (R.id.blockAds == tag) {
                this.appRules.setAdBlocking(isChecked);
            } else if (R.id.filterHttps == tag) {
                // Two refusals are checked in order: HTTPS globally unavailable, then HTTPS
                // blocked by certificates. Both put the switch back to unchecked without firing
                // the listener and leave appRules untouched.
                if ((isChecked) && (!isHttpsAvailable())) {
                    new DialogFactory.DialogBuilder.AlertDialogBuilder(this)
                            .setTitle(R.string.warningNotificationTitle)
                            .setMessage(R.string.httpsFilteringDisabledDialogMessage)
                            .setPositiveButton(R.string.learn_more, this::openHttpsSettings).setCancelButton().createAndShow();
                    ((SwitchTextItem)findViewById(R.id.filterHttps)).setCheckedQuietly(false);
                    // Nothing is saved or applied until the user confirms
                    return;
                } else if ((isChecked) && (isHttpsBlockedByCertificates())) {
                    new DialogFactory.DialogBuilder.AlertDialogBuilder(this)
                            .setTitle(R.string.https_nougat_warning_dialog_title)
                            .setMessage(R.string.https_nougat_warning_dialog_summary)
                            .setPositiveButton(R.string.enable_anyway, this::onEnableHttpsAnyway).setCancelButton().createAndShow();
                    ((SwitchTextItem)findViewById(R.id.filterHttps)).setCheckedQuietly(false);
                    return;
                } else {
                    this.appRules.setHttpsFiltering(isChecked);

                    // Besides the rule flag, the certificate service is told to start or stop
                    // HTTPS handling for this package.
                    if (isChecked) {
                        this.certificateService.enableHttpsFor(this.packageName);
                    } else {
                        this.certificateService.disableHttpsFor(this.packageName);
                    }
                }
            } else if (R.id.allowMobile == tag) {
                this.appRules.setMobileData(isChecked);
                // Turning mobile data off also clears the screen-off mobile flag, so the dependent
                // switch cannot stay on. updateSwitchesEnabled then disables it.
                if (!isChecked) {
                    this.appRules.setMobileDataScreenOff(false);
                }
            } else if (R.id.allowWifi == tag) {
                this.appRules.setWifi(isChecked);
                // Same rule as for mobile data: with Wi-Fi off, Wi-Fi screen-off is forced off
                // too.
                if (!buttonView.isChecked()) {
                    this.appRules.setWifiScreenOff(false);
                }
            } else if (R.id.allowOffScreenMobile == tag) {
                this.appRules.setMobileDataScreenOff(isChecked);
            } else if (R.id.allowOffScreenWifi == tag) {
                this.appRules.setWifiScreenOff(isChecked);
            } else if (R.id.showBlockedNotification == tag) {
                this.appRules.setShowFirewallNotifications(isChecked);
            }

            // Enabled states are refreshed first, then initSwitches redraws check states from
            // appRules, and then updateIcons recomputes the activity result. saveRules runs last,
            // with the final rule values.
            updateSwitchesEnabled();
            initSwitches();
            updateIcons();

            this.ruleService.saveRules(this.appRules);
        }
        if (needUpdateProtectionService) {
            this.protectionService.applySettings();
        }
    }

    /**
     * A reload happens only when the value really changes, so the spinner reporting its current
     * value does not trigger a new query.
     */
    private void setNetworkType(NetworkType networkType) {
        if (this.networkType != networkType) {
            this.networkType = networkType;
            reloadStatistics(this.interval, networkType);
        }
    }

    /**
     * Same guard as setNetworkType: re-selecting the current interval does not reload.
     */
    private void setInterval(TimeInterval interval) {
        if (interval != this.interval) {
            this.interval = interval;
            reloadStatistics(interval, this.networkType);
        }
    }

    /**
     * Runs on the calling thread, which is the UI thread from the spinners, the menu or
     * runOnUiThread. The filters view is disabled while the queries run. The provider supplies the
     * date range, and PackageSwitchHelper supplies the chart's time unit for the interval.
     */
    private void reloadStatistics(TimeInterval timeInterval, NetworkType networkType) {
        setFiltersEnabled(false);

        // Storing both values here keeps the fields in step for callers such as refreshStatistics
        // and onConfirm that pass the current values back in.
        this.interval = timeInterval;
        this.networkType = networkType;

        Pair<Date, Date> range = this.statisticsProvider.getDateRange(this.interval);
        TimeUnit timeUnit = PackageSwitchHelper.getTimeUnit(this.interval);
        this.trafficByDate = loadTrafficHistory(this.statisticsProvider, range.first, range.second, timeUnit);

        TrafficStats stats = loadTrafficStats(this.statisticsProvider, range.first);
        if (stats != null) {
            this.trafficTotal = stats.getTotal();
            this.trafficSaved = stats.trafficSaved;
            this.bannerCount = stats.bannerCount;
            this.threatCount = stats.threatCount;
            this.trackerCount = stats.trackerCount;
            this.requestCount = stats.requestCount;

            // The large summary shows traffic saved, not total traffic; the total appears
            // separately in updateStatistics.
            this.trafficSummary = UiHelper.formatTraffic(this.context, stats.trafficSaved);

            TextView savedTrafficTextView = findViewById(R.id.trafficSaved);
            TextView trafficUpTextView = findViewById(R.id.trafficUp);
            TextView trafficDownTextView = findViewById(R.id.trafficDown);

            // Up, down and saved figures are formatted with scale argument 1, while the summary
            // above uses formatTraffic without a scale.
            trafficUpTextView.setText(UiHelper.formatTrafficWithScale(this.context, stats.trafficUp, 1));
            trafficDownTextView.setText(UiHelper.formatTrafficWithScale(this.context, stats.trafficDown, 1));
            savedTrafficTextView.setText(UiHelper.formatTrafficWithScale(this.context, stats.trafficSaved, 1));

            findViewById(R.id.trafficLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.subtitleTitle).setVisibility(View.GONE);
        } else {
            // Chained assignment: with no stats, all six counters become zero and the summary
            // shows the formatted value of 0 bytes.
            this.trafficTotal = this.trafficSaved = this.requestCount = 0L;
            this.bannerCount = this.threatCount = this.trackerCount = 0;
            this.trafficSummary = UiHelper.formatTraffic(this.context, 0L);
            findViewById(R.id.subtitleTitle).setVisibility(View.VISIBLE);
            findViewById(R.id.trafficLayout).setVisibility(View.GONE);
        }

        // The chart is painted from trafficByDate even when the totals were null, since the
        // history query ran independently.
        updateStatistics();
        setFiltersEnabled(true);
    }

    /**
     * Does nothing when no view with the id filters is found.
     */
    private void setFiltersEnabled(boolean enabled) {
        View filtersView = findViewById(R.id.filters);
        if (filtersView != null) {
            filtersView.setEnabled(enabled);
        }
    }

    /**
     * Sets the dropdown width to the spinner's current width before it opens. Returning false
     * leaves the touch to the spinner, so it still opens normally.
     */
    private static boolean onSpinnerTouch(View view, MotionEvent event) {
        Spinner spinner = (Spinner)view;
        spinner.setDropDownWidth(view.getWidth());
        return false;
    }

    /**
     * Sets only the package, SEVEN_DAYS and the default network type. handleIntent therefore reads
     * package_deleted as false and finds no "packages" extra.
     */
    public static Intent createIntent(Context context, String packageName) {
        Intent intent = new Intent(context, AppsManagementPackageActivity.class);
        intent.putExtra("package", packageName);
        intent.putExtra("interval", TimeInterval.SEVEN_DAYS);
        intent.putExtra("network_type", NetworkTypeUtils.getDefault().getInt());

        return intent;
    }

    /**
     * Confirm path of the certificate warning. It performs the same steps as a normal HTTPS enable
     * (certificate service, rule flag, save and apply) and then redraws the switches so HTTPS
     * shows as on.
     */
    private void onEnableHttpsAnyway(DialogInterface dialog, int which) {
        dialog.dismiss();

        this.certificateService.enableHttpsFor(this.packageName);
        this.appRules.setHttpsFiltering(true);

        this.ruleService.saveRules(this.appRules);
        this.protectionService.applySettings();
        initSwitches();
    }

    /**
     * Saves the notification flag without calling applySettings.
     */
    private void onNotificationsChanged(CompoundButton compoundButton, boolean value) {
        this.appRules.setShowFirewallNotifications(value);
        this.ruleService.saveRules(this.appRules);
    }

    /**
     * Each flag is XORed with its snapshot, so any difference gives true. For example, Wi-Fi true
     * at load and now false gives true ^ false = true, and switching it back gives false again.
     * The HTTPS and notification flags are not compared.
     */
    private boolean hasChangedRules() {
        return (this.appRules != null) && (((this.appRules.isTrafficFiltering() ^ this.trafficFiltering)) || (
                (this.appRules.isAdBlocking() ^ this.adBlocking)) || (
                (this.appRules.isWifi() ^ this.wifi)) || (
                (this.appRules.isWifiScreenOff() ^ this.wifiScreenOff)) || (
                (this.appRules.isMobileData() ^ this.mobileData)) || ((this.appRules.isMobileDataScreenOff() ^ this.mobileDataScreenOff)));
    }

    private void updateIcons() {
        if (this.appRules != null) {
            ((ImageView)findViewById(R.id.filterIcon)).setImageResource(PackageSwitchHelper.getFilterIcon(this, this.appRules));
            ((ImageView)findViewById(R.id.mobileIcon)).setImageResource(PackageSwitchHelper.getMobileIcon(this.appRules));
            ((ImageView)findViewById(R.id.wifiIcon)).setImageResource(PackageSwitchHelper.getWifiIcon(this.appRules));
            // RESULT_OK when the rules differ from the snapshot, otherwise RESULT_CANCELED. The
            // activity that called start receives this for request code 1.
            setResult(hasChangedRules() ? RESULT_OK : RESULT_CANCELED);
        }
    }

    /**
     * Copies techInfo as plain text, then closes the dialog and shows a snackbar. If the clipboard
     * service is unavailable, the dialog stays open and nothing is copied.
     */
    private void copyTechInfo(DialogInterface dialog, int which) {
        ClipboardManager clipboardManager = (ClipboardManager)this.context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            ClipData clipData = ClipData.newPlainText(null, this.techInfo);
            clipboardManager.setPrimaryClip(clipData);
            dialog.dismiss();
            SnackbarHelper.showLongMessageResource(findViewById(R.id.main_toolbar), R.string.text_copied_to_clipboard);
        }
    }

    /**
     * Per-switch listener set in initSwitches. It saves the flag directly, without applySettings
     * and without the dependent resets done in onFilterSwitchChanged.
     */
    private void onWifiScreenOffChanged(CompoundButton compoundButton, boolean value) {
        this.appRules.setWifiScreenOff(value);
        this.ruleService.saveRules(this.appRules);
    }

    /**
     * Saves only the Wi-Fi flag. It does not clear Wi-Fi screen-off as onFilterSwitchChanged does.
     */
    private void onWifiChanged(CompoundButton compoundButton, boolean value) {
        this.appRules.setWifi(value);
        this.ruleService.saveRules(this.appRules);
    }

    /**
     * True only when all of these hold: HTTPS is available, the device runs Android 7 or later,
     * CertificateChecker.trustsOnlySystemCertificates is true for the package, the store type is
     * not SYSTEM, and the certificate service reports no certificate installed for the package.
     */
    private boolean isHttpsBlockedByCertificates() {
        if (isHttpsAvailable()) {
            if (CompatibilityChecks.isNougatOrNewer()) {
                if (!CertificateChecker.trustsOnlySystemCertificates(this.packageName, this.context)) {
                    return false;
                }

                if (this.certificateStoreType == CertificateStoreType.SYSTEM) {
                    return false;
                }
                return !this.certificateService.isCertificateInstalled(this.packageName);
            }
        }
        return false;
    }

    /**
     * Saves only the screen-off mobile flag; nothing is applied to the protection service here.
     */
    private void onMobileScreenOffChanged(CompoundButton compoundButton, boolean value) {
        this.appRules.setMobileDataScreenOff(value);
        this.ruleService.saveRules(this.appRules);
    }

    /**
     * Saves only the mobile data flag. It does not clear the screen-off mobile flag.
     */
    private void onMobileDataChanged(CompoundButton compoundButton, boolean value) {
        this.appRules.setMobileData(value);
        this.ruleService.saveRules(this.appRules);
    }

    /**
     * HTTPS counts as available only when it is switched on globally and a certificate store other
     * than NONE is in use.
     */
    private boolean isHttpsAvailable() {
        return (this.certificateService.isHttpsEnabled()) && (this.certificateStoreType != CertificateStoreType.NONE);
    }

    /**
     * When global filtering is off for a non-system package, the ad and HTTPS switches are
     * disabled with no summary text. Otherwise ad blocking depends on traffic filtering, and HTTPS
     * needs global HTTPS, traffic filtering and ad blocking together.
     */
    private void updateSwitchesEnabled() {
        boolean isHttpsEnabled = this.certificateService.isHttpsEnabled();
        boolean isFilteringEnabled = this.filterService.isFilteringEnabled();
        boolean isTrafficFiltering = this.appRules.isTrafficFiltering();

        if ((!isFilteringEnabled) && (!this.isSystemPackage)) {
            findViewById(R.id.blockAds).setEnabled(false);
            findViewById(R.id.filterHttps).setEnabled(false);
        } else {
            ((SwitchTextItem)findViewById(R.id.blockAds)).setEnabled(isTrafficFiltering, R.string.apps_management_filtering_disabled);
            boolean httpsEnable = (isHttpsEnabled) && (isTrafficFiltering) && (this.appRules.isAdBlocking());
            // The summary explains the first missing condition. Traffic filtering off gives
            // filtering_disabled, filtering on with ads off gives ad_blocking_disabled, and both
            // on give the empty string.
            int summaryId = !isTrafficFiltering ? R.string.apps_management_filtering_disabled : !this.appRules.isAdBlocking() ? R.string.apps_management_ad_blocking_disabled : R.string.empty;
            ((SwitchTextItem)findViewById(R.id.filterHttps)).setEnabled(httpsEnable, summaryId);
        }

        ((SwitchTextItem)findViewById(R.id.allowMobile)).setEnabled(isTrafficFiltering, R.string.apps_management_filtering_disabled);

        int mobileScreenOffSummary = R.string.apps_management_filtering_disabled;
        // A screen-off switch needs traffic filtering and its base network allowed. For example,
        // with mobile data off, the screen-off mobile switch is greyed out.
        boolean mobileScreenOffEnabled = (isTrafficFiltering) && (this.appRules.isMobileData());
        ((SwitchTextItem)findViewById(R.id.allowOffScreenMobile)).setEnabled(mobileScreenOffEnabled, mobileScreenOffSummary);

        ((SwitchTextItem)findViewById(R.id.allowWifi)).setEnabled(isTrafficFiltering, R.string.apps_management_filtering_disabled);

        int wifiScreenOffSummary = R.string.apps_management_filtering_disabled;
        boolean wifiScreenOffEnabled = (isTrafficFiltering) && (this.appRules.isWifi());
        ((SwitchTextItem)findViewById(R.id.allowOffScreenWifi)).setEnabled(wifiScreenOffEnabled, wifiScreenOffSummary);

        ((SwitchTextItem)findViewById(R.id.showBlockedNotification)).setEnabled(isTrafficFiltering, R.string.apps_management_filtering_disabled);
    }

    /**
     * Sets check states and per-switch listeners from appRules, then lets updateHttpsSwitch and
     * initSwitchListeners set check states and the shared listener again on the same views.
     * Callers invoke it after every rule change, so the views always mirror appRules.
     */
    private void initSwitches() {
        SwitchTextItem allowMobile = findViewById(R.id.allowMobile);
        allowMobile.setChecked(this.appRules.isMobileData());
        allowMobile.setOnCheckedChangeListener((buttonView, isChecked) ->
                onMobileDataChanged(buttonView, isChecked));

        SwitchTextItem allowOffScreenMobile = findViewById(R.id.allowOffScreenMobile);
        allowOffScreenMobile.setChecked(this.appRules.isMobileDataScreenOff());
        allowOffScreenMobile.setOnCheckedChangeListener((buttonView, isChecked) ->
                onMobileScreenOffChanged(buttonView, isChecked));

        SwitchTextItem allowWifi = findViewById(R.id.allowWifi);
        allowWifi.setChecked(this.appRules.isWifi());
        allowWifi.setOnCheckedChangeListener((buttonView, isChecked) ->
                onWifiChanged(buttonView, isChecked));

        SwitchTextItem allowOffScreenWifi = findViewById(R.id.allowOffScreenWifi);
        allowOffScreenWifi.setChecked(this.appRules.isWifiScreenOff());
        allowOffScreenWifi.setOnCheckedChangeListener((buttonView, isChecked) ->
                onWifiScreenOffChanged(buttonView, isChecked));

        SwitchTextItem showBlockedNotification = findViewById(R.id.showBlockedNotification);
        showBlockedNotification.setChecked(this.appRules.isShowFirewallNotifications());
        showBlockedNotification.setOnCheckedChangeListener(this::onNotificationsChanged);

        updateHttpsSwitch();
        initSwitchListeners();
    }

    /**
     * Recomputes only the HTTPS switch from traffic filtering and ad blocking, without the global
     * HTTPS check that updateSwitchesEnabled makes.
     */
    private void updateHttpsSwitch() {
        if (this.appRules.isTrafficFiltering()) {
            ((SwitchTextItem)findViewById(R.id.filterHttps)).setEnabled(this.appRules.isAdBlocking(), R.string.apps_management_ad_blocking_disabled);
        } else {
            ((SwitchTextItem)findViewById(R.id.filterHttps)).setEnabled(false, R.string.apps_management_filtering_disabled);
        }
    }

    private void initSwitchListeners() {
        CompoundButton.OnCheckedChangeListener checkChangedListener = (compoundButton, isChecked) ->
                onFilterSwitchChanged(compoundButton, isChecked);

        ((SwitchTextItem)findViewById(R.id.filterTraffic)).setChecked(this.appRules.isTrafficFiltering());
        ((SwitchTextItem)findViewById(R.id.filterTraffic)).setOnCheckedChangeListener(checkChangedListener);

        // Ad blocking shows as checked only when filtering is on globally or the package is a
        // system one, even if the rule flag alone is true.
        boolean blockAdsEnable = (this.isSystemPackage) || (this.filterService.isFilteringEnabled());
        ((SwitchTextItem)findViewById(R.id.blockAds)).setChecked(blockAdsEnable && this.appRules.isAdBlocking());
        ((SwitchTextItem)findViewById(R.id.blockAds)).setOnCheckedChangeListener(checkChangedListener);


        SwitchTextItem httpsFilteringSwitch = findViewById(R.id.filterHttps);

        // When HTTPS is blocked by certificates, the switch keeps whatever check state it already
        // had.
        if (!isHttpsBlockedByCertificates()) {
            httpsFilteringSwitch.setChecked((this.appRules.isHttpsFiltering()) && (isHttpsAvailable()));
        }

        // The inner switch view is made non-clickable, while the item still carries the shared
        // checked-change listener.
        httpsFilteringSwitch.getSwitchView().setClickable(false);
        httpsFilteringSwitch.setOnCheckedChangeListener(checkChangedListener);

        ((SwitchTextItem)findViewById(R.id.allowMobile)).setChecked(this.appRules.isMobileData());
        ((SwitchTextItem)findViewById(R.id.allowMobile)).setOnCheckedChangeListener(checkChangedListener);

        ((SwitchTextItem)findViewById(R.id.allowWifi)).setChecked(this.appRules.isWifi());
        ((SwitchTextItem)findViewById(R.id.allowWifi)).setOnCheckedChangeListener(checkChangedListener);

        ((SwitchTextItem)findViewById(R.id.allowOffScreenMobile)).setChecked(this.appRules.isMobileDataScreenOff());
        ((SwitchTextItem)findViewById(R.id.allowOffScreenMobile)).setOnCheckedChangeListener(checkChangedListener);

        ((SwitchTextItem)findViewById(R.id.allowOffScreenWifi)).setChecked(this.appRules.isWifiScreenOff());
        ((SwitchTextItem)findViewById(R.id.allowOffScreenWifi)).setOnCheckedChangeListener(checkChangedListener);

        ((SwitchTextItem)findViewById(R.id.showBlockedNotification)).setChecked(this.appRules.isShowFirewallNotifications());
        ((SwitchTextItem)findViewById(R.id.showBlockedNotification)).setOnCheckedChangeListener(checkChangedListener);
    }

    /**
     * Paints values already stored by reloadStatistics; it performs no queries itself.
     */
    private void updateStatistics() {
        ((TextView)findViewById(R.id.traffStatsValueTextView)).setText(this.trafficSummary);

        // Counts use the default locale's grouping, so 12345 shows as "12,345" under a US locale.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
        ((TextView)findViewById(R.id.requestsStatsValueTextView)).setText(numberFormat.format(this.requestCount));
        ((TextView)findViewById(R.id.bannerStatsValueTextView)).setText(numberFormat.format(this.bannerCount));
        ((TextView)findViewById(R.id.threatStatsValueTextView)).setText(numberFormat.format(this.threatCount));
        ((TextView)findViewById(R.id.trackersStatsValueTextView)).setText(numberFormat.format(this.trackerCount));

        int statisticsViewBackGroundColor = ContextCompat.getColor(this, R.color.white);

        int startColor = ThemeLocaleUtils.getThemeAttrData(this, R.attr.greenGradientStartColor);


        // The chart view is looked up through the window's decor view, and the builder draws
        // trafficByDate with the theme's gradient start color.
        LineChart chart = getWindow().getDecorView().findViewById(R.id.chartContent);

        PlotterFactory.PlotterBuilder.LineChartBuilder chartBuilder = new PlotterFactory.PlotterBuilder.LineChartBuilder(this, chart);
        chartBuilder.data = this.trafficByDate;
        chartBuilder.startColor = startColor;
        chartBuilder.gridColor = ContextCompat.getColor(this, R.color.darkChartGridLine);
        chartBuilder.backgroundColor = statisticsViewBackGroundColor;
        chartBuilder.plot();


        long total = this.trafficTotal;
        long saved = this.trafficSaved;

        ((TextView)findViewById(R.id.traffic_total)).setText(UiHelper.formatTraffic(this, total));

        ((TextView)findViewById(R.id.traffic_saved)).setText(UiHelper.formatTraffic(this, saved));


        // Updates the text that describes the chosen interval.
        PackageSwitchHelper.updateIntervalSummary(this, this.interval);
    }

    /**
     * Runs on a worker thread. The system pseudo-package lists every filtered package in sorted
     * order, the DNS and removed-rules entries use fixed templates, and any other package fills
     * placeholders {0} to {6} from PackageManager data.
     */
    private String buildTechInfo() {
        String tech;
        String sharedText = null;

        if (FilteredUids.SYSTEM_PACKAGE.equals(this.packageName)) {
            String packageFormat = getString(R.string.techInfoAndroidOsPackages);
            List<PackageInfo> packages = PackageUtils.getFilteredPackages(this.context);

            StringBuilder sharedTextBuilder = new StringBuilder();

            Collections.sort(packages, (pkg1, pkg2) -> comparePackageNames(pkg1, pkg2));

            for (PackageInfo pkg : packages) {
                sharedTextBuilder.append(pkg.packageName).append("\n");
            }

            // Each name is followed by "\n", so trim removes the trailing newline left after the
            // last entry.
            tech = packageFormat.replace("{0}", sharedTextBuilder.toString()).trim();
        }
        else if ("com.torlanex.dns".equals(this.packageName)) {
            tech = getString(R.string.techInfoDns);
        }
        else if ("com.torlanex.removed.rules".equals(this.packageName)) {
            String techFormat = getString(R.string.techInfoRemovedAppsPackage);
            // Lists the shared packages one per line, or uses an empty string when there are none.
            tech = techFormat.replace("{0}", this.sharedPackages != null ? StringUtils.join(this.sharedPackages, "\n") : "");
        }
        else {
            String packageFormat = getString(R.string.techInfoFormat);

            PackageManager packageManager = getPackageManager();

            try {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(this.packageName, PackageManager.GET_META_DATA);
                PackageInfo packageInfo = packageManager.getPackageInfo(this.packageName, PackageManager.GET_PERMISSIONS);

                tech = packageFormat.replace("{0}", this.packageName);
                // sharedText is kept for the GMS check at the end; it stays null in every branch
                // other than this one.
                sharedText = buildSharedPackagesText(this.packageName, appInfo.uid);
                tech = tech.replace("{1}", sharedText);

                String sourceDir = appInfo.sourceDir;

                // Known install locations are mapped to short labels. For example,
                // "/data/app/x/base.apk" becomes "User", and any other path is shown unchanged.
                if (sourceDir == null) {
                    sourceDir = "Unknown";
                } else if (sourceDir.startsWith("/system/app")) {
                    sourceDir = "System";
                } else if (sourceDir.startsWith("/system/priv-app")) {
                    sourceDir = "System privileged";
                } else if (sourceDir.startsWith("/data/app")) {
                    sourceDir = "User";
                }

                tech = tech.replace("{2}", sourceDir);

                // Shown as the version name, followed by the integer versionCode in brackets, for
                // example "1.2 (12)".
                String versionText = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
                tech = tech.replace("{3}", versionText);

                String targetSdAPIText = "" + appInfo.targetSdkVersion;
                tech = tech.replace("{4}", targetSdAPIText);

                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);

                // Both timestamps are milliseconds and are formatted with the user's date and time
                // formats, joined by a space.
                String createDate = dateFormat.format(packageInfo.firstInstallTime) + " " +
                        timeFormat.format(packageInfo.firstInstallTime);
                tech = tech.replace("{5}", createDate);

                String installDate = dateFormat.format(packageInfo.lastUpdateTime) + " " +
                        timeFormat.format(packageInfo.lastUpdateTime);
                tech = tech.replace("{6}", installDate);

            } catch (PackageManager.NameNotFoundException ex) {
                logger.warn("Error getting package info: ", ex);
                tech = getString(R.string.techInfoError).replace("{0}", this.packageName);
            }
        }

        // The warning appears when the package is GMS, when it shares its uid with GMS, or when it
        // is this app. It is posted to the UI thread because this method runs on a worker thread.
        boolean isGmsCore = (this.packageName.equals("com.google.android.gms"));
        if (isGmsCore || ((sharedText != null) && (sharedText.contains("com.google.android.gms"))) || (this.isOwnPackage)) {
            runOnUiThread(this::showPackageWarning);
        }

        return tech;
    }

    /**
     * Reloads with the current interval and network type; used as the statistics event callback.
     */
    private void refreshStatistics() {
        reloadStatistics(this.interval, this.networkType);
    }

    /**
     * The self-filtering text takes priority; any other caller reaching this method gets the GMS
     * warning.
     */
    private void showPackageWarning() {
        TextView packageWarningText = findViewById(R.id.package_warning);
        packageWarningText.setText(this.isOwnPackage ? R.string.apps_management_self_filtering_warning : R.string.gmsWarningTitle);
        packageWarningText.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the worker thread started by handleIntent; until it finishes, the tech info dialog
     * shows a null message.
     */
    private void loadTechInfo() {
        this.techInfo = buildTechInfo();
    }

    /**
     * Called from handleIntent and after statistics are cleared. It draws the header, sets the
     * result, enables or disables the rule block, wires the switches and spinners, and ends with
     * reloadStatistics so the numbers match the current filters.
     */
    public final void bindPackageView() {
        ImageView icon = findViewById(R.id.icon);

        AppIconLoader appIconLoader = AppIconLoader.getInstance(this.context);
        appIconLoader.loadIcon(this.packageName, icon);

        // The "deleted" word is prefixed to the label with "%s %s", for example "Deleted Foo".
        if (this.packageDeleted) {
            ((TextView)findViewById(R.id.title)).setText(String.format("%s %s", getString(R.string.deleted), this.appLabel));
        } else {
            ((TextView)findViewById(R.id.title)).setText(this.appLabel);
        }

        findViewById(R.id.packageItem).setOnClickListener((view) -> openAppSettings(view));

        updateIcons();

        this.licenseService.refresh();

        // The premium-only marker is never shown: the first operand is always false
        if ((!(1 != 0)) && (!this.isSystemPackage)) {
            ((SwitchTextItem)findViewById(R.id.blockAds)).setupColorMarker(getString(R.string.available_for_premium_only), ViewHelper.getEmptyClickListener());
        }

        // For the removed-rules entry and for this app, every view under the settings wrapper is
        // disabled instead of each switch being enabled by rule.
        if (("com.torlanex.removed.rules".equals(this.packageName)) || (this.isOwnPackage)) {
            ViewHelper.setEnabledRecursive(findViewById(R.id.package_settings_wrapper), false);
        } else {
            updateSwitchesEnabled();
        }

        if (CompatibilityChecks.supportsScrollElevation()) {
            UiHelper.setToolbarElevation(this, false);
            findViewById(R.id.scroll_view).setOnScrollChangeListener(this::onScrollChanged);
        }

        initSwitches();

        View.OnTouchListener onTouchListener = (view, motionEvent) -> onSpinnerTouch(view, motionEvent);

        Spinner spinner = findViewById(R.id.filter_network);
        // Spinner selections go through setNetworkType and setInterval, which reload only when the
        // value actually changes.
        PackageSwitchHelper.setupNetworkSpinner(this, spinner, this.networkType, newValue -> setNetworkType(newValue));
        spinner.setOnTouchListener(onTouchListener);

        Spinner intervalSpinner = findViewById(R.id.filter_time);
        PackageSwitchHelper.setupIntervalSpinner(this, intervalSpinner, this.interval, newValue -> setInterval(newValue));
        intervalSpinner.setOnTouchListener(onTouchListener);

        // Runs last, so the spinners and switches are in place before the statistics views are
        // filled.
        reloadStatistics(this.interval, this.networkType);
    }

    /**
     * Request code 2 with RESULT_OK carries the new certificate store type in its intent.
     * initSwitchListeners then re-evaluates the HTTPS switch with it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if ((resultCode == RESULT_OK) && (requestCode == 2)) {
            this.certificateStoreType = (CertificateStoreType) intent.getSerializableExtra("extra_certificate_store_type");
            initSwitchListeners();
        }
    }

    /**
     * Services must be taken before handleIntent, which uses ruleService at once and reaches
     * filterService, licenseService and statisticsProvider through bindPackageView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apps_management_package_activity);

        // The application context is kept for lookups, icon loading and the clipboard, while
        // themed resources and dialogs use the activity.
        this.context = getApplicationContext();
        AppComponents components = AppComponents.getInstance(this.context);

        this.statisticsProvider = components.statisticsProvider;
        this.ruleService = components.ruleService;
        this.certificateService = components.certificateService;
        this.protectionService = components.protectionService;
        this.filterService = components.filterService;
        this.licenseService = components.licenseService;

        // Read once here and replaced only through onActivityResult, so HTTPS checks use this
        // value until then.
        this.certificateStoreType = this.certificateService.getCertificateStoreType();

        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_apps_management_package, menu);
        return true;
    }

    /**
     * Clearing the snapshot keeps flags from the previous package out of hasChangedRules if the
     * new intent's package has no rules. handleIntent then reloads everything.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            this.trafficFiltering = false;
            this.wifi = false;
            this.mobileData = false;
            this.adBlocking = false;
            this.wifiScreenOff = false;
            this.mobileDataScreenOff = false;

            handleIntent(intent);
        }
    }

    /**
     * Clearing statistics asks for confirmation, then clears the data, reloads, rebinds the view
     * and marks the result RESULT_OK. The tech info item shows the current techInfo with a copy
     * button, and super runs for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.clear_statistics) {
            ConfirmDialogs.showConfirmDialog(this, R.string.warningNotificationTitle, R.string.apps_management_clear_statistics, new ConfirmDialogs.DialogConfirmListener() {
                @Override
                public final void onConfirm() {
                    AppsManagementPackageActivity.this.statisticsProvider.clearStatistics(AppsManagementPackageActivity.this, AppsManagementPackageActivity.this.packageName);
                    AppsManagementPackageActivity.this.reloadStatistics(AppsManagementPackageActivity.this.interval, AppsManagementPackageActivity.this.networkType);
                    AppsManagementPackageActivity.this.bindPackageView();
                    AppsManagementPackageActivity.this.setResult(RESULT_OK);
                }
            });
        } else if (item.getItemId() == R.id.show_tech_info) {
            DialogFactory.DialogBuilder.AlertDialogBuilder techInfoDialogBuilder = new DialogFactory.DialogBuilder.AlertDialogBuilder(this)
                    .setTitle(R.string.package_view_techinfo_part);
            techInfoDialogBuilder.message = this.techInfo;
            techInfoDialogBuilder.setNeutralButton(R.string.copy, this::copyTechInfo).createAndShow();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores the interval and network type saved by onSaveInstanceState when the keys are
     * present, before calling super.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("interval")) {
            this.interval = ((TimeInterval)savedInstanceState.getSerializable("interval"));
        }
        if (savedInstanceState.containsKey("network_type")) {
            this.networkType = ((NetworkType)savedInstanceState.getSerializable("network_type"));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("interval", this.interval);
        outState.putSerializable("network_type", this.networkType);
        super.onSaveInstanceState(outState);
    }

    /**
     * Registration lasts from onStart to onStop, so statistics events reach this screen only while
     * it is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getInstance().register(this);
    }

    @Override
    @com.event.bus.Subscribe
    public void onStatisticsChanged(StatisticsChangedListener.Event event) {
        runOnUiThread(this::refreshStatistics);
    }

    /**
     * Unregistering here pairs with the register call in onStart, so a stopped screen receives no
     * more events.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getInstance().unregister(this);
    }
}
