/*
 * Base activity that applies the saved language before the context is attached and the saved theme
 * on creation, and restarts itself on resume if either no longer matches. It tells BatteryMonitor
 * when the activity becomes visible or hidden and dismisses the shared progressDialog in onStop
 * and onDestroy. A back press first closes any showcase overlay, and the home button acts as back.
 */
package com.torlanex.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.helpers.LocaleUtils;
import com.torlanex.android.model.enums.Theme;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.android.service.battery.BatteryMonitor;
import com.torlanex.android.ui.other.ThemeProvider;
import com.torlanex.android.ui.utils.NavigationHelper;
import com.torlanex.android.ui.utils.ProgressDialogHelper;
import com.torlanex.android.ui.utils.ThemeLocaleUtils;
import com.torlanex.kit.compatibility.CompatibilityChecks;

import java.util.Locale;

import uk.co.deanwild.materialshowcaseview.CurrentShowcase;

public class ThemedActivity extends AppCompatActivity implements ThemeProvider {
    private BatteryMonitor batteryMonitor;
    private PreferencesService preferencesService;
    /**
     * Language code recorded in attachBaseContext; onResume compares against it.
     */
    private String currentLocale;
    /**
     * Ordinal of the theme applied in onCreate; onResume compares it against the theme preference.
     */
    private int currentThemeOrdinal;
    protected ProgressDialog progressDialog;

    @Override
    public int getThemeResId(Theme theme) {
        return theme.getResId();
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Only platforms without configuration override support take this path; on other platforms
        // the override goes to super unchanged.
        if (!CompatibilityChecks.supportsConfigurationOverride() && overrideConfiguration != null) {
            // Take the base context's configuration but keep the requested UI mode
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        AppComponents components = AppComponents.getInstance(newBase);
        newBase = LocaleUtils.wrapContext(newBase, components.preferencesService.getLanguage());
        // Read after wrapping and stored, so onResume can detect a later change of the default
        // locale.
        currentLocale = LocaleUtils.toLanguageCode(Locale.getDefault());

        super.attachBaseContext(newBase);
    }

    /**
     * Releases the progress dialog.
     */
    protected final void releaseProgressDialog() {
        ProgressDialogHelper.dismissProgressDialog(progressDialog);
        // Clearing the field means the later call from onDestroy, which runs after onStop, passes
        // null instead of the old dialog.
        progressDialog = null;
    }

    @Override
    public void onBackPressed() {
        // When CurrentShowcase.isShown() returns true, the back press ends after
        // CurrentShowcase.dismiss(). The activity is not finished and no transition runs.
        if (CurrentShowcase.isShown()) {
            CurrentShowcase.dismiss();
            return;
        }

        super.onBackPressed();
        // The custom exit animation runs only when the back press reached super.
        overridePendingTransition(R.anim.keep_calm, R.anim.fade_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppComponents components = AppComponents.getInstance(this);
        batteryMonitor = components.batteryMonitor;

        preferencesService = components.preferencesService;
        currentThemeOrdinal = ThemeLocaleUtils.applyTheme(this, this, preferencesService);
    }

    @Override
    public void onDestroy() {
        releaseProgressDialog();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Items other than home are reported as not handled, and the superclass is not asked.
        return false;
    }

    @Override
    public void onPause() {
        // Visibility is cleared before super.onPause and set again after super.onResume.
        batteryMonitor.setActivityVisible(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        batteryMonitor.setActivityVisible(true);
        String actualLocale = LocaleUtils.toLanguageCode(Locale.getDefault());

        // Restarts when the language code changed, or when the theme resolved from the current
        // preference differs from the one applied in onCreate, for example after the theme was
        // changed on another screen.
        if (!actualLocale.equals(currentLocale) || currentThemeOrdinal != ThemeLocaleUtils.resolveSystemTheme(preferencesService.getTheme()).ordinal()) {
            NavigationHelper.restartActivity(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        releaseProgressDialog();
    }
}
