package com.torlanex.android.helpers;

import android.content.Context;
import android.net.Uri;

import com.torlanex.android.AppCore;

import java.util.Locale;

/**
 * Builds the addresses of the website's pages the app opens: the page with the app's version,
 * the user's language and the place in the app that opened it as query parameters.
 */
public class HelpUrlBuilder {

    private HelpUrlBuilder() {
    }

    /**
     * @param page   address of the page
     * @param source the place in the app that opens it, e.g. "activity_about"
     * @return the page's address with the app's parameters
     */
    public static String build(Context context, String page, String source) {
        Locale locale = context.getResources().getConfiguration().locale;
        return Uri.parse(page).buildUpon()
                .appendQueryParameter("from", source)
                .appendQueryParameter("v", AppCore.getInstance().getVersionName())
                .appendQueryParameter("hl", locale == null ? Locale.getDefault().getLanguage() : locale.getLanguage())
                .build().toString();
    }

    /**
     * Same as {@link #build(Context, String, String)}.
     */
    public static String buildUrl(Context context, String page, String source) {
        return build(context, page, source);
    }

    /**
     * @return the address of the licence purchase page
     */
    public static String getPurchaseUrl(Context context, String source) {
        return build(context, AppCore.getInstance().getPurchasePage(), source);
    }

    /**
     * Help pages about other apps.
     */
    public static class Links {

        private Links() {
        }

        public static String getSamsungPayHelpUrl(Context context) {
            return build(context, AppCore.getInstance().getSamsungPayPage(), "samsung_pay_notification");
        }
    }

    /**
     * The legal documents.
     */
    public static class Legal {

        private Legal() {
        }

        public static String getPrivacyPolicyUrl(Context context, String source) {
            return build(context, AppCore.getInstance().getPrivacyPolicyPage(), source);
        }

        public static String getEulaUrl(Context context, String source) {
            return build(context, AppCore.getInstance().getEulaPage(), source);
        }
    }
}
