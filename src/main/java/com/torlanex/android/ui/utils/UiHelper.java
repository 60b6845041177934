package com.torlanex.android.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.torlanex.android.AppComponents;
import com.torlanex.android.AppCore;
import com.torlanex.android.R;
import com.torlanex.commons.text.TextUtils2;
import com.torlanex.commons.util.PluralForms;
import com.torlanex.corelibs.CoreLibs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UI helper class
 */
public class UiHelper {

    private static final Logger log = LoggerFactory.getLogger(UiHelper.class);

    /**
     * Gets application version with package.
     *
     * @return version
     */
    public static String getAppVersion() {
        // A non-empty custom version name replaces the version name entirely.
        AppCore appCore = AppCore.getInstance();
        return getValueOrDefault(appCore.getVersionName(), appCore.getCustomVersionName());
    }

    /**
     * Gets application version with package and partner label.
     *
     * @return app version with partner label
     */
    public static String getVersionWithPartner(Context context) {
        // The partner ID only affects the label when getPartnerLabel recognises it; otherwise the
        // full version is used.
        String partnerId = AppComponents.getInstance(context).preferencesService.getWebmasterId();

        AppCore appCore = AppCore.getInstance();
        return buildVersionLabel(appCore.getVersionName(), appCore.getCustomVersionName(), getPartnerLabel(partnerId), null);
    }

    /**
     * Gets application version with package and core libs version.
     *
     * @return app version with core libs version
     */
    public static String getVersionWithCoreLibs(Context context) {
        String partnerId = AppComponents.getInstance(context).preferencesService.getWebmasterId();

        AppCore appCore = AppCore.getInstance();
        // The core libs version is appended after the build number, for example "3.6 [label]
        // (42-1.7cl)".
        return buildVersionLabel(appCore.getVersionName(), appCore.getCustomVersionName(), getPartnerLabel(partnerId), CoreLibs.getCoreLibsVersions().core);
    }

    /**
     * Reformats string time duration and adds declension depending on time value.
     *
     * @param timeInSeconds time in seconds
     * @return string represents time in specified format
     */
    public static String formatDuration(Context context, int timeInSeconds) {
        String duration;
        String postfix;
        // Integer division truncates, so 3599 seconds gives "59" minutes and 7199 seconds gives
        // "1" hour. Negative input falls into the seconds branch.
        if (timeInSeconds < 60) {
            // Plural forms come from a comma-separated string resource and are picked for the
            // default locale.
            duration = String.format(Locale.getDefault(), "%d %s",
                    timeInSeconds,
                    PluralForms.pluralize(timeInSeconds, Locale.getDefault(),
                            TextUtils2.split(context.getString(R.string.assistant_declension_seconds), ",", true)));
        } else if (timeInSeconds < 3600) {
            postfix = PluralForms.pluralize(timeInSeconds / 60,
                    Locale.getDefault(), TextUtils2.split(context.getString(R.string.assistant_declension_minutes), ",", true));
            duration = String.format(Locale.getDefault(), "%d %s", timeInSeconds / 60, postfix);
        } else {
            postfix = PluralForms.pluralize(timeInSeconds / 3600,
                    Locale.getDefault(), TextUtils2.split(context.getString(R.string.assistant_declension_hours), ",", true));
            duration = String.format(Locale.getDefault(), "%d %s", timeInSeconds / 3600, postfix);
        }
        return duration;
    }

    /**
     * Formats traffic in kb, mb, gb with 2 decimal digits.
     *
     * @param context application context
     * @return string containing formatted traffic
     */
    public static String formatTraffic(Context context, long trafficInBytes) {
        return formatTrafficWithScale(context, trafficInBytes, 2);
    }

    /**
     * Formats traffic in kb, mb, gb with the given number of decimal digits.
     *
     * @param context application context
     * @return string containing formatted traffic
     */
    public static String formatTrafficWithScale(Context context, long trafficInBytes, int scale) {
        Locale locale = Locale.getDefault();
        // This has no fractional digits of its own because the input is a whole number of bytes.
        // Only trailing zeros are stripped.
        BigDecimal bigPart = new BigDecimal(trafficInBytes).setScale(scale, RoundingMode.DOWN).stripTrailingZeros();
        BigDecimal smallPart;
        String counterType;

        // The unit is chosen by binary thresholds. Values below 1 MiB, including zero and
        // negatives, are shown in KB. The largest divisor, 1024^3 = 1073741824, still fits in an
        // int.
        if (trafficInBytes < 1024 * 1024) {
            smallPart = new BigDecimal(1024);
            counterType = context.getString(R.string.traffStatsValueTextViewTextTemplateKb);
        } else if (trafficInBytes < 1024 * 1024 * 1024) {
            smallPart = new BigDecimal(1024 * 1024);
            counterType = context.getString(R.string.traffStatsValueTextViewTextTemplateMb);
        } else {
            smallPart = new BigDecimal(1024 * 1024 * 1024);
            counterType = context.getString(R.string.traffStatsValueTextViewTextTemplateGb);
        }
        // Example: 1536 bytes with scale 2 gives 1536 / 1024 = 1.50, which is shown as "1.5" in
        // the KB template.
        BigDecimal kindaFinalNumber = bigPart.divide(smallPart, scale, RoundingMode.DOWN);

        // NumberFormat applies the locale's decimal separator and grouping, so the digits can
        // differ from BigDecimal.toString().
        String bigPartValue =
                NumberFormat.getInstance(locale)
                    .format(kindaFinalNumber.setScale(scale, RoundingMode.UP).stripTrailingZeros());

        // The unit template must contain the "{0}" placeholder, or the number is lost.
        return counterType.replace("{0}", bigPartValue);
    }

    /**
     * Formats date as string.
     *
     * @param context application context.
     * @param date date to format.
     * @return date string.
     */
    public static String formatDate(Context context, Date date) {
        // The long date and time patterns follow the device's locale and 12/24-hour settings.
        java.text.DateFormat dateFormat = DateFormat.getLongDateFormat(context);
        return dateFormat.format(date);
    }

    /**
     * Formats date and time as string.
     *
     * @param context application context.
     * @param date date and time to format.
     * @return date string.
     */
    public static String formatDateTime(Context context, Date date) {
        String formattedDate = formatDate(context, date);
        String formattedTime = DateFormat.getTimeFormat(context).format(date);
        return formattedDate + " " + formattedTime;
    }

    /**
     * Gets search query from bundle
     *
     * @param bundle Bundle
     * @return Search query
     */
    public static String getSearchQuery(Bundle bundle) {
        // The key must match the one written by saveSearchQuery. A missing bundle or key yields ""
        // and never null.
        if (bundle != null && bundle.get("search_query") != null) {
            return bundle.getString("search_query");
        }
        return "";
    }

    /**
     * Returns the third dot-separated part, for example "3.6.42" gives "42". Versions with fewer
     * than three parts give null, and that failure is logged.
     */
    private static String getBuildNumber(String appVersion) {
        String buildNumber;
        try {
            buildNumber = appVersion.split("\\.")[2];
        } catch (ArrayIndexOutOfBoundsException e) {
            log.warn("Error getting build number of version " + appVersion, e);
            buildNumber = null;
        }
        return buildNumber;
    }

    /**
     * Returns the default value if it is not empty and the value otherwise.
     *
     * @param value value to return in case if the default value is empty
     * @param defaultValue string value to check
     * @return default value if it is not empty and value otherwise
     */
    public static String getValueOrDefault(String value, String defaultValue) {
        // The second argument wins whenever it is non-empty. The first argument is returned only
        // when the second is null or "".
        return StringUtils.isEmpty(defaultValue) ? value : defaultValue;
    }

    /**
     * Creates short version label from version name.
     *
     * @param versionName version name for cutting
     * @return short version name
     */
    private static String formatShortVersion(String versionName, String partnerLabel) {
        // Example: "4.1.25" with a label gives "4.1 [label]". A name with fewer than three parts
        // is kept whole, followed by the label.
        String[] numbers = versionName.split("\\.");

        if (numbers.length < 3) {
            return versionName + " " + partnerLabel;
        }

        return numbers[0] + "." + numbers[1] + " " + partnerLabel;
    }

    /**
     * Creates version label with provided data.
     *
     * @param name version string
     * @param customVersionName custom version string that replaces the version string if not empty
     * @param partnerLabel partner label string
     * @return version label string
     */
    private static String buildVersionLabel(String name, String customVersionName, String partnerLabel, String coreLibsVersion) {
        // Without a partner label the custom name can replace the version name. The build number
        // is still always taken from the raw name.
        String applicationLabel = partnerLabel == null ? getValueOrDefault(name, customVersionName) : formatShortVersion(name, partnerLabel);
        String buildLabel = getBuildNumber(name);

        // Example without core libs: name "3.6.42" gives "3.6.42 (42)". A name with no build
        // number gets no suffix.
        if (coreLibsVersion == null) {
            String labelTypeEnding = buildLabel == null ? "" : " (" + buildLabel + ")";
            return applicationLabel + labelTypeEnding;
        }
        if (buildLabel == null) {
            // The English locale keeps the label format the same whatever the device locale is.
            return String.format(Locale.ENGLISH, "%s (%scl)", applicationLabel, coreLibsVersion);
        }
        return String.format(Locale.ENGLISH, "%s (%s-%scl)", applicationLabel, buildLabel, coreLibsVersion);
    }

    /**
     * Returns partner label.
     *
     * @param partnerHash application partner hash.
     * @return partner label if it exists and null otherwise.
     */
    private static String getPartnerLabel(String partnerHash) {
        if (partnerHash == null)
            return null;

        switch (partnerHash) {
            case "23203":
                return "[Comss.ru]";
            default:
                break;
        }

        return null;
    }

    /**
     * Locks application screen orientation.
     *
     * @param activity activity for locking.
     */
    public static void lockOrientation(Activity activity) {
        // Keeps the current orientation until unlockOrientation hands the choice back to the
        // system.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Unlocks application screen orientation.
     *
     * @param activity activity for unlocking.
     */
    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Saves search query to the bundle.
     *
     * @param currentSearchQuery Current search query string
     * @param bundle Bundle for storing search query string
     */
    public static void saveSearchQuery(String currentSearchQuery, Bundle bundle) {
        // Blank queries are not stored, so a restored query is either non-blank or "".
        if (StringUtils.isBlank(currentSearchQuery))
            return;

        bundle.putString("search_query", currentSearchQuery);
    }

    /**
     * Applies search query from storage to the search box.
     *
     * @param searchQuery Search query from storage
     * @param searchMenuItem Menu item for search expanding
     * @param searchBox Edit text view for searching request
     */
    public static void expandSearch(String searchQuery, MenuItem searchMenuItem, EditText searchBox) {
        if (StringUtils.isBlank(searchQuery))
            return;

        // The action view is expanded before the text is set, and then the cursor is moved to the
        // end of the restored query.
        searchMenuItem.expandActionView();
        searchBox.setText(searchQuery);
        searchBox.setSelection(searchQuery.length());
    }

    /**
     * Run on UI function
     *
     * @param context Ui context
     * @param runnable Function to run on UI thread
     */
    public static void runOnUiThread(Context context, Runnable runnable) {
        // For any context that is not an Activity, the runnable is silently not run.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(runnable);
        }
    }

    /**
     * Set or remove toolbar elevation depending on [isToggledOn]
     */
    public static void setToolbarElevation(AppCompatActivity activity, boolean isToggledOn) {
        ActionBar actionBar = activity.getSupportActionBar();
        // Activities without a support action bar are left unchanged.
        if (actionBar == null) {
            return;
        }
        float elevationValue = activity.getResources().getDimension(R.dimen.toolbar_elevation);
        actionBar.setElevation(isToggledOn ? elevationValue : 0);
    }

    /**
     * Builds version label from the version name and the custom version name
     * that replaces it if it is not empty.
     * @param rawVersion raw version (format = 1.2.3 (example) )
     * @param customFormat custom version name
     * @return version label
     */
    public static String formatVersion(String rawVersion, String customFormat) {
        // Example: formatVersion("1.2.3", null) gives "1.2.3 (3)", and formatVersion("1.2.3",
        // "custom") gives "custom (3)".
        return buildVersionLabel(rawVersion, customFormat, null, null);
    }

    /**
     * Return activity label.
     * @param activity activity instance
     * @return activity label
     */
    public static String getActivityLabel(Activity activity) {
        // Any failure returns "". This includes a missing component or an activity without a label
        // resource, where labelRes is 0.
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            return activity.getString(info.labelRes);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Checks whether the date is far future.
     * @param date date object
     * @return true if the date is more than 10000 days from now.
     */
    public static boolean isDateFarFuture(Date date) {
        if (date != null && date.after(DateUtils.addDays(new Date(), 10000))) {
            return true;
        }
        return false;
    }
}
