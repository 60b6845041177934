package com.torlanex.android.filtering.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torlanex.kit.json.JsonHelper;

import org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The `==UserScript==` header of a userscript, read from the meta JSON that
 * {@link com.torlanex.corelibs.proxy.userscripts.UserscriptParser#makeMetaJson} makes. Only the
 * keys the app shows or uses are kept.
 */
public class UserscriptMeta {

    private String name;
    private String description;
    private String version;
    private String homepageUrl;
    private String updateUrl;
    private String downloadUrl;
    /** Where the script was loaded from. */
    private String url;
    private List<String> include;
    private List<String> match;
    /** `@name:xx` values by language tag. */
    private Map<String, String> localizedNames;
    /** `@description:xx` values by language tag. */
    private Map<String, String> localizedDescriptions;

    /**
     * @return the meta read from the JSON, or null when there is none or it cannot be read
     */
    @Nullable
    public static UserscriptMeta fromJson(@Nullable String json) {
        return JsonHelper.fromJson(json, UserscriptMeta.class);
    }

    /**
     * @return the `@name`: the key the script is stored under
     */
    public String getName() {
        return name;
    }

    /**
     * @return the name in the context's language when the header has one, else the `@name`
     */
    public String getName(Context context) {
        return localized(localizedNames, context, name);
    }

    /**
     * @return the description in the context's language, else the `@description`, else ""
     */
    @NonNull
    public String getDescription(Context context) {
        return StringUtils.defaultString(localized(localizedDescriptions, context, description));
    }

    /**
     * @return the `@version`, or "" without one
     */
    @NonNull
    public String getVersion() {
        return StringUtils.defaultString(version);
    }

    /**
     * @return the `@homepage`, or "" without one
     */
    @NonNull
    public String getHomepageUrl() {
        return StringUtils.defaultString(homepageUrl);
    }

    /**
     * @return the `@downloadURL`, or null
     */
    @Nullable
    public String getDownloadUrl() {
        return StringUtils.defaultIfEmpty(downloadUrl, null);
    }

    /**
     * @return the address the script is fetched from again: its `@updateURL`, else its
     * `@downloadURL`, else the location it was loaded from; null when none is known
     */
    @Nullable
    public String getUpdateUrl() {
        return StringUtils.firstNonEmpty(updateUrl, downloadUrl, url);
    }

    /**
     * @return {@link #getUpdateUrl()} when it is a web address that can be checked for updates,
     * else null (a local file is not)
     */
    @Nullable
    public String getUrlForUpdate() {
        String updateUrl = getUpdateUrl();
        return StringUtils.startsWithAny(updateUrl, "http://", "https://") ? updateUrl : null;
    }

    /**
     * @return the `@include` patterns
     */
    @NonNull
    public List<String> getInclude() {
        return include == null ? Collections.emptyList() : include;
    }

    /**
     * @return the `@match` patterns
     */
    @NonNull
    public List<String> getMatch() {
        return match == null ? Collections.emptyList() : match;
    }

    /**
     * Picks the value for the context's locale: its full tag (e.g. "zh-CN") first, then its
     * language ("zh"), then the fallback.
     */
    private static String localized(Map<String, String> values, Context context, String fallback) {
        if (values == null || values.isEmpty() || context == null) {
            return fallback;
        }
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String value = values.get(locale.toLanguageTag());
        if (value == null) {
            value = values.get(locale.getLanguage());
        }
        return value == null ? fallback : value;
    }
}
