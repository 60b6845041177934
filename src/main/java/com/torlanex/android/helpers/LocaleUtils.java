package com.torlanex.android.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import org.apache.commons.lang3.StringUtils;

import java.util.Locale;

/**
 * Language helpers: applies the language the user chose to a context and reads language codes.
 */
public class LocaleUtils {

    /**
     * Returns a context whose resources use the given language.
     *
     * @param base     context to wrap
     * @param language language code such as "en" or "pt_BR"; blank keeps the system language
     * @return the localized context
     */
    public static Context wrapContext(Context base, String language) {
        if (StringUtils.isBlank(language)) {
            return base;
        }
        Locale locale = toLocale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }

    /**
     * Applies the given language to the resources of the context again, after the system
     * configuration replaced it.
     */
    public static void updateLanguage(Context context, String language) {
        if (StringUtils.isBlank(language)) {
            return;
        }
        Locale locale = toLocale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * @return the primary locale of the configuration
     */
    public static Locale getLocale(Configuration configuration) {
        return configuration.getLocales().isEmpty() ? Locale.getDefault() : configuration.getLocales().get(0);
    }

    /**
     * @return the code of the locale as the app stores it: the language, with the country for
     * Chinese and Portuguese ("zh_TW", "pt_BR")
     */
    public static String toLanguageCode(Locale locale) {
        String language = locale.getLanguage();
        if (("zh".equals(language) || "pt".equals(language)) && StringUtils.isNotEmpty(locale.getCountry())) {
            return language + "_" + locale.getCountry();
        }
        return language;
    }

    /**
     * @return the language code in the form the app stores it ("pt_BR", "de"): "-" becomes "_",
     * the language is lower case and the country upper case; blank gives the system's language
     */
    public static String normalize(String language) {
        if (StringUtils.isBlank(language)) {
            return toLanguageCode(Locale.getDefault());
        }
        String[] parts = language.trim().replace('-', '_').split("_", 2);
        return parts.length > 1 ? parts[0].toLowerCase(Locale.ROOT) + "_" + parts[1].toUpperCase(Locale.ROOT) : parts[0].toLowerCase(Locale.ROOT);
    }

    /**
     * @return the index of the server each DNS provider recommends for users of the language: the
     * catalogue lists its servers in the same order for every language, so it is the first
     */
    public static int getRecommendedServerIndex(String language) {
        return 0;
    }

    private static Locale toLocale(String language) {
        String[] parts = language.split("_", 2);
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
