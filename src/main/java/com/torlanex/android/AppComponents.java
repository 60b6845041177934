/*
 * Builds every application service once per application context and exposes them as public final
 * fields. getInstance compares the cached set's context with the caller's application context and
 * rebuilds the whole set under a class lock when none exists or they differ. The volatile field
 * lets the unlocked first read see either null or a fully constructed set. The constructor creates
 * services in dependency order, so each one receives collaborators that are already built.
 */
package com.torlanex.android;

import android.content.Context;

import com.torlanex.android.dns.service.DnsService;
import com.torlanex.android.dns.service.DnsServiceImpl;
import com.torlanex.android.service.AppStateListener;
import com.torlanex.android.service.DnsFilterService;
import com.torlanex.android.service.DnsFilterServiceImpl;
import com.torlanex.android.service.CertificateService;
import com.torlanex.android.service.CertificateServiceImpl;
import com.torlanex.android.service.FilterService;
import com.torlanex.android.service.FilterServiceImpl;
import com.torlanex.android.service.RuleService;
import com.torlanex.android.service.RuleServiceImpl;
import com.torlanex.android.service.StatisticsProvider;
import com.torlanex.android.service.StatisticsProviderImpl;
import com.torlanex.android.service.UserscriptManager;
import com.torlanex.android.service.UserscriptManagerImpl;
import com.torlanex.android.service.job.JobService;
import com.torlanex.android.service.job.JobServiceImpl;
import com.torlanex.android.service.license.LicenseController;
import com.torlanex.android.service.license.LicenseControllerImpl;
import com.torlanex.android.service.FilteringLogService;
import com.torlanex.android.service.FilteringLogServiceImpl;
import com.torlanex.android.service.InitializationService;
import com.torlanex.android.service.NotificationServiceImpl;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.android.service.PreferencesServiceImpl;
import com.torlanex.android.service.PremiumService;
import com.torlanex.android.service.StealthModeService;
import com.torlanex.android.service.FilterGroupService;
import com.torlanex.android.service.UserFilterService;
import com.torlanex.android.service.UserFilterServiceImpl;
import com.torlanex.android.service.ApplicationService;
import com.torlanex.android.api.ApiClient;
import com.torlanex.android.service.ProxyController;
import com.torlanex.android.service.ProtectionService;
import com.torlanex.android.service.ProtectionStatusProvider;
import com.torlanex.android.service.ProtectionServiceImpl;
import com.torlanex.android.service.battery.BatteryMonitor;
import com.torlanex.android.service.network.ConnectionService;

/**
 * Creates the app's services once and hands them to the components that use them.
 */
public class AppComponents {

    /**
     * The single cached set; getInstance reads it without a lock first and writes it only while
     * holding the class lock.
     */
    private static volatile AppComponents instance;

    /**
     * The application context this set was built for; getInstance compares it by identity to
     * decide whether to rebuild.
     */
    private final Context context;

    public final PreferencesService preferencesService;
    public final NotificationServiceImpl notificationService;
    public final FilteringLogService filteringLogService;
    public final ProtectionService protectionService;
    public final ConnectionService connectionService;
    public final BatteryMonitor batteryMonitor;
    public final InitializationService initializationService;
    public final AppStateListener appStateListener;
    public final ProxyController proxyController;
    public final PremiumService premiumService;
    public final StealthModeService stealthModeService;
    public final FilterGroupService filterGroupService;
    public final ApplicationService applicationService;
    public final ApiClient apiClient;
    public final ProtectionStatusProvider statusProvider;
    public final DnsFilterService dnsFilterService;
    public final DnsService dnsService;
    public final RuleService ruleService;
    public final CertificateService certificateService;
    public final FilterService filterService;
    public final LicenseController licenseService;
    public final StatisticsProvider statisticsProvider;
    public final DatabaseHelper databaseHelper;
    public final UserscriptManager userscriptManager;
    public final JobService jobService;
    public final UserFilterService userFilter;
    public final UserFilterService dnsUserFilter;

    /**
     * Order matters: each service is created after every service it takes as an argument, e.g.
     * preferencesService comes first because most others need it, and protectionService precedes
     * proxyController, stealthModeService and filterGroupService.
     */
    private AppComponents(Context context) {
        // getInstance is the only caller, so this is always an application context.
        this.context = context;
        preferencesService = new PreferencesServiceImpl(context);
        notificationService = new NotificationServiceImpl(context, preferencesService);
        filteringLogService = new FilteringLogServiceImpl();
        ruleService = new RuleServiceImpl(context);
        protectionService = new ProtectionServiceImpl(context, preferencesService, notificationService, filteringLogService, ruleService);
        connectionService = new ConnectionService(context);
        batteryMonitor = new BatteryMonitor();
        initializationService = new InitializationService(context);
        appStateListener = new AppStateListener();
        proxyController = new ProxyController(preferencesService, protectionService, notificationService);
        premiumService = new PremiumService(preferencesService);
        stealthModeService = new StealthModeService(preferencesService, premiumService, protectionService);
        filterGroupService = new FilterGroupService(context, preferencesService, protectionService);
        applicationService = new ApplicationService(context);
        // ApiClient.init replaces ApiClient's own static instance, so building a new set here also
        // changes what ApiClient.getInstance returns.
        apiClient = ApiClient.init(context);
        statusProvider = new ProtectionStatusProvider(context, preferencesService);
        dnsFilterService = new DnsFilterServiceImpl(context, preferencesService);
        // dnsService takes statusProvider and dnsFilterService, which is why both are built just
        // above it.
        dnsService = new DnsServiceImpl(context, preferencesService, statusProvider, dnsFilterService);
        certificateService = new CertificateServiceImpl(context);
        filterService = new FilterServiceImpl(preferencesService);
        licenseService = new LicenseControllerImpl(preferencesService, notificationService);
        statisticsProvider = new StatisticsProviderImpl(context);
        // This starts a chain: databaseHelper needs filterService, userscriptManager needs
        // databaseHelper, and jobService needs userscriptManager. Creating the helper does not
        // open the database; onCreate or onUpgrade runs when it is first opened.
        databaseHelper = new DatabaseHelper(context, preferencesService, filterService);
        userscriptManager = new UserscriptManagerImpl(context, preferencesService, premiumService, notificationService, databaseHelper);
        jobService = new JobServiceImpl(userscriptManager);
        // Both user filter services share the same preferences and differ only in the boolean,
        // which is false here and true for dnsUserFilter.
        userFilter = new UserFilterServiceImpl(preferencesService, false);
        dnsUserFilter = new UserFilterServiceImpl(preferencesService, true);
    }

    /**
     * @return the services of the application the context belongs to
     */
    public static AppComponents getInstance(Context context) {
        // Normalising to the application context lets every activity or service of the same app
        // map to one set and keeps no short-lived context alive.
        Context application = context.getApplicationContext();
        AppComponents components = instance;
        // Fast path with no locking; a set built for a different application context is treated as
        // missing.
        if (components == null || components.context != application) {
            synchronized (AppComponents.class) {
                // Checked again under the lock because another thread may have built the set
                // between the first check and taking the lock, and a second build would replace
                // it.
                if (instance == null || instance.context != application) {
                    instance = new AppComponents(application);
                }
                // Read under the lock, so the caller gets the set that was just checked or built
                // rather than a stale local copy.
                components = instance;
            }
        }
        // Example: a first call builds the set under the lock, and a later call from any context
        // of the same app returns the cached set without locking.
        return components;
    }
}
