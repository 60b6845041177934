/*
 * Application class that sets up process-wide state in a fixed order. attachBaseContext wraps the
 * base context in the saved language before anything else runs. onCreate stores a static context,
 * logs version and device details, installs a crash handler and optional StrictMode, and applies
 * the saved theme. It then hands initApplication to a ThreadManager worker, which sets up HTTP
 * settings, singletons, broadcast receivers and app services. If protection was last saved as
 * started, that worker also restarts it.
 */
package com.torlanex.android;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.ViewConfiguration;

import androidx.multidex.MultiDex;

import com.torlanex.android.apps.AppNameUtils;
import com.torlanex.android.utils.CrashHandler;
import com.torlanex.android.helpers.LocaleUtils;
import com.torlanex.android.utils.SingletonsInitializer;
import com.torlanex.android.events.EventsApplication;
import com.torlanex.android.filtering.commons.CertificateChecker;
import com.torlanex.android.filtering.commons.CommonsInitializer;
import com.torlanex.android.filtering.commons.DeviceName;
import com.torlanex.android.model.enums.Theme;
import com.torlanex.android.receivers.ExclusionsReceiver;
import com.torlanex.android.receivers.LocaleChangeReceiver;
import com.torlanex.android.receivers.NetworkStateReceiver;
import com.torlanex.android.receivers.PackageReceiver;
import com.torlanex.android.receivers.PowerModeReceiver;
import com.torlanex.android.receivers.ProtectionActionsReceiver;
import com.torlanex.android.receivers.ScreenStateReceiver;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.android.service.ProtectionService;
import com.torlanex.android.service.network.ConnectionService;
import com.torlanex.android.ui.utils.ThemeLocaleUtils;
import com.torlanex.commons.concurrent.ThreadManager;
import com.torlanex.corelibs.CoreLibs;
import com.torlanex.kit.app.ApkUtils;
import com.torlanex.kit.compatibility.CompatibilityChecks;
import com.torlanex.kit.net.http.HttpClientSettings;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdguardApplication extends EventsApplication {

    private final static Logger LOG = LoggerFactory.getLogger(AdguardApplication.class);

    /**
     * Set at the start of onCreate, so getContext returns null to any caller that runs before
     * that, such as code reached from attachBaseContext.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    /**
     * Global init
     */
    private void initApplication() {
        // Runs on a worker thread submitted at the end of onCreate, so it can still be running
        // after onCreate has returned and logged completion.
        LOG.info("Start initializing application service");
        AppComponents components = AppComponents.getInstance(getApplicationContext());

        HttpClientSettings.init(AppCore.getInstance().getHttpClientName(), AppCore.getInstance().getHttpClientVersion());

        SingletonsInitializer.init(getApplicationContext());

        registerBroadcastReceivers();

        components.initializationService.initialize();

        LOG.info("Finished initializing application service");

        PreferencesService prefs = components.preferencesService;
        ProtectionService protectionService = components.protectionService;
        ConnectionService connectionService = components.connectionService;

        // A saved STARTED status means protection was on when the process last ended; with
        // autostart enabled it is started again, otherwise only a log line is written.
        if (prefs.getProtectionStatus() == com.torlanex.android.service.ProtectionService.ProtectionStatus.STARTED) {

            // The missing-connection notice does not depend on autostart; it appears whenever the
            // check is enabled and no connection is present.
            if (prefs.isConnectionCheckEnabled() && !connectionService.isConnected()) {
                components.notificationService.notifyConnectionUnavailable();
            }

            if (!prefs.isAutostartEnabled()) {
                LOG.info("Autostart is disabled. Doing nothing.");
            } else {
                LOG.info("AdGuard was probably killed by the system. Restoring protection automatically.");
                protectionService.start();
            }
        }

        // The listener is told last, after the initialization service has run and any restart of
        // protection has been requested.
        components.appStateListener.onApplicationInitialized(this);
    }

    /**
     * Registers all system receivers.
     */
    private void registerBroadcastReceivers() {
        // Locale changes
        registerReceiver(new LocaleChangeReceiver(), null, Intent.ACTION_LOCALE_CHANGED);

        // Network state
        if (CompatibilityChecks.isNetworkReceiverRequired()) {
            // Registered only when CompatibilityChecks says a network receiver is needed; two of
            // its actions are given as raw strings instead of framework constants.
            registerReceiver(new NetworkStateReceiver(false), null, ConnectivityManager.CONNECTIVITY_ACTION,
                    WifiManager.WIFI_STATE_CHANGED_ACTION, "android.net.wifi.WIFI_AP_STATE_CHANGED", "android.hardware.usb.action.USB_STATE",
                    BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED);
        }

        // Battery saver
        if (CompatibilityChecks.isPowerSaveModeSupported()) {
            registerReceiver(new PowerModeReceiver(), null, PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        }

        // Screen state receiver
        registerReceiver(new ScreenStateReceiver(), null, Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF);

        // Package changes
        registerReceiver(new PackageReceiver(), "package",
                Intent.ACTION_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_FULLY_REMOVED);

        // Protection actions
        registerReceiver(new ProtectionActionsReceiver(), null, ProtectionActionsReceiver.ACTIONS.toArray(new String[0]));

        // HTTPS exclusions (domains and packages)
        registerReceiver(new ExclusionsReceiver(), null, "com.torlanex.android.EXCLUDE_HTTPS_DOMAIN", "com.torlanex.android.EXCLUDE_HTTPS_PACKAGE");
    }

    /**
     * Register broadcast receiver for given scheme and intents
     * @param receiver BroadcastReceiver
     * @param scheme Data scheme, may be null
     * @param actions Intents
     */
    private void registerReceiver(BroadcastReceiver receiver, String scheme, String... actions) {
        // Every given action is added to one filter, so the receiver matches an intent with any of
        // them.
        IntentFilter filter = new IntentFilter();
        for(String action : actions) {
            filter.addAction(action);
        }

        // Once a scheme is set, Android matches only intents whose data URI has that scheme, so
        // the package receiver gets only intents carrying package: data.
        if(scheme != null) {
            filter.addDataScheme(scheme);
        }

        // Registered on the application itself with no matching unregister in this class, so each
        // receiver stays active while the process lives.
        registerReceiver(receiver, filter);
    }

    /**
     * Forces the overflow menu button to be shown in action bars
     * @param context Context
     */
    private void setShowMenuButton(Context context) {
        // Uses reflection to set the hidden ViewConfiguration field sHasPermanentMenuKey to false
        // on this context's instance, so the framework acts as if no hardware menu key exists and
        // shows the overflow button.
        try {
            ViewConfiguration viewConfig = ViewConfiguration.get(context);
            Field configField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (configField != null) {
                configField.setAccessible(true);
                configField.setBoolean(viewConfig, false);
            }
        } catch (Exception e) {
            // Any failure, such as the field being absent or inaccessible, is only logged as a
            // warning, and startup goes on.
            LOG.warn("Cannot show menu button: {}", e.getMessage());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // This runs before onCreate, when neither the static context nor AppComponents exist yet,
        // so the language is read straight from the default SharedPreferences of base; AppCore's
        // default applies when nothing is saved.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(base);
        String currentLanguage = sharedPreferences.getString(PreferencesService.Options.KEY_APP_LANGUAGE.toString(), AppCore.getInstance().getDefaultLanguage());
        super.attachBaseContext(LocaleUtils.wrapContext(base, currentLanguage));

        // Installed after super.attachBaseContext, once the context is attached, and before
        // classes from secondary dex files are needed.
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // When the system locale changes, the app's saved language is applied again. For example,
        // if the system switches to "de" while the saved language is "en", the codes differ and
        // updateLanguage restores "en".
        String newLanguage = LocaleUtils.toLanguageCode(LocaleUtils.getLocale(newConfig));
        String oldLanguage = AppComponents.getInstance(context).preferencesService.getLanguage();

        if(!newLanguage.equals(oldLanguage)) {
            LocaleUtils.updateLanguage(context, oldLanguage);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because AppNameUtils, ApkUtils, CommonsInitializer and getContext
        // callers below all use this static context.
        AdguardApplication.context = this;

        String processName = CertificateChecker.getProcessName(this);

        String appVersionTitle = AppCore.getInstance().getVersionTitle();
        String appVersion = AppNameUtils.getAppVersion(context);
        CoreLibs.Versions coreLibsVersions = CoreLibs.getCoreLibsVersions();
        String corelibsVersion = coreLibsVersions.core;
        String contentScriptLibVersion = coreLibsVersions.contentScript;
        String stealthScriptLibVersion = coreLibsVersions.stealthScript;
        String userScriptWrapperLibVersion = coreLibsVersions.userScriptWrapper;
        String scriptletsLibVersion = coreLibsVersions.scriptletsLibrary;
        // A fixed literal that is not read from any library and is used only in the startup log.
        String kitlibsVersion = "3.1.26.1";
        String apkSize = ApkUtils.getApkSize(context);

        CommonsInitializer.init(context);

        LOG.info("Creating AdGuard application. Process name: '{}', app version title: '{}', app version: {}, " +
                "corelibs version: {}, contentScript version: {}, stealthScript version: {}, userScriptWrapper " +
                "version: {}, scriptletsLibrary version: {}, kitlibs version: {}",
                processName, appVersionTitle, appVersion, corelibsVersion, contentScriptLibVersion,
                stealthScriptLibVersion, userScriptWrapperLibVersion, scriptletsLibVersion, kitlibsVersion);
        LOG.info("AdGuard APK size: {} Mb", apkSize);
        LOG.info("Device information: {}", DeviceName.getDeviceInformation());
        LOG.info("Cache directory: {}", context.getExternalCacheDir());

        // The existing default handler is passed into CrashHandler instead of being dropped, and
        // the instanceof test stops a CrashHandler from being wrapped around another CrashHandler.
        Thread.UncaughtExceptionHandler exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(exceptionHandler instanceof CrashHandler))
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context, exceptionHandler));

        // With StrictMode on, leaked SQLite or closeable objects in the VM, and network access on
        // this main thread, are logged and then end the process.
        if (AppCore.getInstance().isStrictModeEnabled()) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectNetwork()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }

        // The theme is stored as a Theme ordinal, with LIGHT as the default. The LIGHT ordinal
        // gives LIGHT. The SYSTEM ordinal gives SYSTEM only where the system theme is supported.
        // Every other value gives DARK, including SYSTEM on platforms without support.
        int savedTheme = PreferenceManager.getDefaultSharedPreferences(context).getInt(PreferencesService.Options.KEY_THEME.toString(), Theme.LIGHT.ordinal());
        Theme theme = savedTheme == Theme.LIGHT.ordinal() ? Theme.LIGHT :
              savedTheme == Theme.SYSTEM.ordinal() && CompatibilityChecks.isSystemThemeSupported() ? Theme.SYSTEM : Theme.DARK;
        context.setTheme(ThemeLocaleUtils.resolveSystemTheme(theme).getResId());
        setShowMenuButton(getApplicationContext());

        // Services are initialized in the background
        ThreadManager.execute(this::initApplication);

        // Logged while initApplication may still be running on its worker thread, so services need
        // not be ready at this point.
        LOG.info("AdGuard application created.");
    }
}
