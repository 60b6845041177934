package com.torlanex.android.service;

import android.content.Context;

import androidx.annotation.Nullable;

import com.torlanex.android.filtering.filter.AppRules;

import java.util.List;

/**
 * Per-app rules: read, saved, and handed to the VPN's filtering settings.
 */
public interface RuleService {

    /**
     * @return the rules of the package; a package with no saved rules gets the default rules
     */
    @Nullable
    AppRules getAppRules(Context context, String packageName);

    /**
     * @return the saved rules of every package
     */
    List<AppRules> getAppRules();

    /**
     * @return false while the per-app rules are locked, so a package switch cannot be turned off
     */
    boolean isRulesEditable(Context context);

    /**
     * Saves the rules of their package and applies them to the filtering settings.
     */
    void saveRules(AppRules appRules);
}
