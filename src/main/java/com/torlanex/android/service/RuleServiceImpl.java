/*
 * Stores each package's rules as a JSON string under the package name in a private preferences
 * file, and keeps the filtering settings' copy of all rules current. The constructor and every
 * save read back the full stored set and push it to FilteringSettings, so that copy follows the
 * stored entries after each change.
 */
package com.torlanex.android.service;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.torlanex.android.filtering.filter.AppRules;
import com.torlanex.android.filtering.filter.FilteringSettings;
import com.torlanex.kit.json.JsonHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each package's {@link AppRules} as JSON in the "app_rules" preferences (one entry per
 * package) and hands all of them to {@link FilteringSettings}, which the VPN consults.
 */
public class RuleServiceImpl implements RuleService {

    private static final Logger logger = LoggerFactory.getLogger(RuleServiceImpl.class);

    private static final String PREFERENCES_NAME = "app_rules";

    private final SharedPreferences preferences;

    public RuleServiceImpl(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The stored rules are pushed at construction, so filtering has them before any save
        // happens.
        FilteringSettings.getInstance().setAppRules(getAppRules());
    }

    @Override
    public AppRules getAppRules(Context context, String packageName) {
        AppRules rules = JsonHelper.fromJson(preferences.getString(packageName, null), AppRules.class);
        // A missing entry, or JSON that parses to null, gives fresh rules for the package; these
        // are not stored until saveRules is called with them.
        if (rules == null) {
            rules = new AppRules(packageName);
        }
        return rules;
    }

    @NonNull
    @Override
    public synchronized List<AppRules> getAppRules() {
        List<AppRules> result = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // String.valueOf turns each stored value into text; an entry that does not parse is
            // logged and left out, and the rest of the list is still returned.
            AppRules rules = JsonHelper.fromJson(String.valueOf(entry.getValue()), AppRules.class);
            if (rules == null) {
                logger.warn("Cannot parse the rules of {}", entry.getKey());
            } else {
                result.add(rules);
            }
        }
        return result;
    }

    /**
     * Nothing locks the per-app rules: they are always editable.
     */
    @Override
    public boolean isRulesEditable(Context context) {
        return true;
    }

    @Override
    public synchronized void saveRules(AppRules appRules) {
        logger.info("Saving the rules of {}", appRules.getPackageName());
        // commit writes synchronously, so the getAppRules call just after reads the new entry;
        // saving a package again replaces its earlier JSON.
        preferences.edit().putString(appRules.getPackageName(), JsonHelper.toJson(appRules)).commit();
        FilteringSettings.getInstance().setAppRules(getAppRules());
    }
}
