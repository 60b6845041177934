package com.torlanex.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Build-wide constants of the application: version, HTTP client identity, default language and
 * the addresses of the help pages.
 */
public class AppCore {

    private static final Logger LOG = LoggerFactory.getLogger(AppCore.class);

    private static final String HTTP_CLIENT_NAME = "TorlanexAndroid";
    private static final String DEFAULT_LANGUAGE = "en";
    private static final String WEBSITE_URL = "https://torlanex.com";

    private static final AppCore INSTANCE = new AppCore();

    public static AppCore getInstance() {
        return INSTANCE;
    }

    private AppCore() {
    }

    /**
     * @return the name the app's HTTP client introduces itself with
     */
    public String getHttpClientName() {
        return HTTP_CLIENT_NAME;
    }

    /**
     * @return the version the app's HTTP client introduces itself with
     */
    public String getHttpClientVersion() {
        return getVersionName();
    }

    /**
     * @return the language used until the user picks one
     */
    public String getDefaultLanguage() {
        return DEFAULT_LANGUAGE;
    }

    /**
     * @return the version name of the installed package, or an empty string when it is unknown
     */
    public String getVersionName() {
        Context context = AdguardApplication.getContext();
        if (context == null) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.warn("Cannot read the package version", e);
            return "";
        }
    }

    /**
     * @return the version name a custom build replaces the package version with; empty here
     */
    public String getCustomVersionName() {
        return "";
    }

    /**
     * @return the version title written to the log at start
     */
    public String getVersionTitle() {
        return "Torlanex " + getVersionName();
    }

    /**
     * @return true for builds that crash on strict-mode violations
     */
    public boolean isStrictModeEnabled() {
        return false;
    }

    public String getDefaultUrl() {
        return WEBSITE_URL;
    }

    public String getSamsungPayPage() {
        return WEBSITE_URL + "/kb/samsung-pay.html";
    }

    public String getPrivacyPolicyPage() {
        return WEBSITE_URL + "/privacy.html";
    }

    public String getEulaPage() {
        return WEBSITE_URL + "/eula.html";
    }

    public String getUnsupportedBrowserPage() {
        return WEBSITE_URL + "/kb/unsupported-browser.html";
    }

    public String getUnsupportedAppPage() {
        return WEBSITE_URL + "/kb/unsupported-app.html";
    }

    public String getVpnTetheringPage() {
        return WEBSITE_URL + "/kb/vpn-tethering.html";
    }

    public String getBackgroundWorkPage() {
        return WEBSITE_URL + "/kb/background-work.html";
    }

    public String getStealthModePage() {
        return WEBSITE_URL + "/kb/stealth-mode.html";
    }

    public String getPurchasePage() {
        return WEBSITE_URL + "/license.html";
    }

    /**
     * @return the page with the rights of the app's owner and the licences of its parts
     */
    public String getRightsUrl() {
        return WEBSITE_URL + "/rights.html";
    }

    public String getVersionHistoryUrl() {
        return WEBSITE_URL + "/versions/android.html";
    }

    public String getAcknowledgmentsUrl() {
        return WEBSITE_URL + "/acknowledgments.html";
    }

    /**
     * @return the help page of the Extensions screen
     */
    public String getExtensionsPage() {
        return WEBSITE_URL + "/kb/extensions.html";
    }
}
