/*
 * Shows one userscript, found by the name in the "userscript_name" intent extra, with a switch to
 * enable it and buttons to reinstall or delete it. The screen closes itself if the extra is
 * missing or the manager has no script by that name. Each change goes through UserscriptManager,
 * keyed by the script's meta name. ProtectionService.applySettings follows every toggle, but after
 * a delete or reinstall only when the script is enabled. The details text is built from the
 * script's metadata, with each optional field behind its own presence check.
 */
package com.torlanex.android.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.filtering.api.Userscript;
import com.torlanex.android.filtering.api.UserscriptMeta;
import com.torlanex.android.service.ProtectionService;
import com.torlanex.android.service.UserscriptManager;
import com.torlanex.android.ui.dialog.DialogFactory;
import com.torlanex.android.ui.other.SwitchTextItem;
import com.torlanex.android.ui.utils.DetailsUtils;
import com.torlanex.android.ui.utils.ViewHelper;

import java.text.DateFormat;
import java.util.Date;

/**
 * UI controller for the userscripts details screen.
 */
public class ExtensionDetailsActivity extends SimpleBaseActivity {

    /**
     * Set in onCreate; if it stays null the screen backs out before any handler below is wired.
     */
    private Userscript userscript;
    private UserscriptManager userscriptManager;
    private ProtectionService protectionService;

    private Button reinstallButton;

    private void onDeleteClicked(final View v) {
        new DialogFactory.DialogBuilder.AlertDialogBuilder(this)
                .setTitle(R.string.batteryFirstStartDialogTitle)
                .setMessage(R.string.settings_extensions_dialog_delete)
                .setPositiveButtonColored(R.string.delete, getResources().getColor(R.color.red), this::onDeleteConfirmed)
                .setCancelButton()
                .createAndShow();
    }

    /**
     * userscript still refers to the object fetched before removal, so isEnabled gives its state
     * at the moment of deletion, and settings are reapplied only if it was enabled. The dialog is
     * then dismissed and the screen backs out, since the script is gone.
     */
    private void onDeleteConfirmed(final DialogInterface dialog, final int which) {
        userscriptManager.removeUserscript(userscript.getMeta().getName());
        if (userscript.isEnabled()) {
            protectionService.applySettings();
        }

        dialog.dismiss();

        onBackPressed();
    }

    private void onReinstallClicked(final View view) {
        new DialogFactory.DialogBuilder.AlertDialogBuilder(this)
                .setTitle(R.string.batteryFirstStartDialogTitle)
                .setMessage(R.string.settings_extensions_dialog_reinstall)
                .setPositiveButtonColored(R.string.reinstall, getResources().getColor(R.color.red), this::onReinstallConfirmed)
                .setCancelButton()
                .createAndShow();
    }

    /**
     * Uses the same enabled check as deletion, but the screen stays open and the details text is
     * not rebuilt.
     */
    private void onReinstallConfirmed(final DialogInterface dialog, final int which) {
        userscriptManager.reinstallUserscript(userscript.getMeta().getName());
        if (userscript.isEnabled()) {
            protectionService.applySettings();
        }

        dialog.dismiss();
    }

    private void onEnabledChanged(final CompoundButton buttonView, final boolean isEnabled) {
        // Stores the flag and reloads protection, so the change takes effect at once.
        userscriptManager.setUserscriptEnabled(userscript.getMeta().getName(), isEnabled);
        protectionService.applySettings();
    }

    /**
     * Homepage and version count as absent when empty, so their getters are called directly with
     * isEmpty; a null return there would throw.
     */
    private static boolean hasHomepage(final UserscriptMeta meta) {
        return !meta.getHomepageUrl().isEmpty();
    }

    /**
     * A time of 0 means no update time is recorded; any other value is used as epoch milliseconds
     * for Date.
     */
    private boolean hasLastUpdateTime() {
        return userscript.getLastUpdateTime() != 0;
    }

    private static boolean hasUpdateUrl(final UserscriptMeta meta) {
        return meta.getUrlForUpdate() != null;
    }

    private static boolean hasVersion(final UserscriptMeta meta) {
        return !meta.getVersion().isEmpty();
    }

    /**
     * Starts with the localized description if it is non-empty, then appends version, last update
     * time, homepage and download URL, in that order. The final argument is true only for the
     * homepage and download URL.
     */
    private String buildDetailsText() {
        final StringBuilder detailsText = new StringBuilder();
        final UserscriptMeta meta = userscript.getMeta();

        final String description = meta.getDescription(getBaseContext());
        if (!description.isEmpty()) {
            detailsText.append(description);
        }

        DetailsUtils.appendDetailIfPresent(
                this,
                detailsText,
                R.string.settings_extensions_dialog_version,
                () -> hasVersion(meta),
                meta::getVersion,
                false
        );

        // Unlike the other fields, this value is computed eagerly. For example, a last update time
        // of 0 passes null and no Date is built; any other time is formatted in the default
        // date-time style.
        DetailsUtils.appendDetail(
                this,
                detailsText,
                R.string.settings_extensions_details_last_update_time,
                hasLastUpdateTime() ? DateFormat
                        .getDateTimeInstance()
                        .format(new Date(userscript.getLastUpdateTime())) : null,
                false
        );

        DetailsUtils.appendDetailIfPresent(
                this,
                detailsText,
                R.string.settings_extensions_details_homepage,
                () -> hasHomepage(meta),
                meta::getHomepageUrl,
                true
        );

        DetailsUtils.appendDetailIfPresent(
                this,
                detailsText,
                R.string.settings_extensions_details_download_url,
                () -> hasUpdateUrl(meta),
                meta::getUpdateUrl,
                true
        );

        return detailsText.toString();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_extension_details);

        final String name = getIntent().getStringExtra("userscript_name");
        // Without a name there is nothing to look up, so the screen backs out, and return stops
        // the rest of setup from running.
        if (name == null) {
            onBackPressed();
            return;
        }

        final AppComponents appComponents = AppComponents.getInstance(this);
        this.userscriptManager = appComponents.userscriptManager;
        this.protectionService = appComponents.protectionService;

        // Retrieving the userscript instance and checking whether it's null
        userscript = userscriptManager.getUserscript(name);
        if (userscript == null) {
            onBackPressed();
            return;
        }

        // The title uses the context-aware getName(this), while manager calls use the plain
        // getName() as the key.
        setTitle(userscript.getMeta().getName(this));

        final SwitchTextItem enabledSwitch = findViewById(R.id.enable_switch);
        enabledSwitch.setChecked(userscript.isEnabled());
        enabledSwitch.setOnCheckedChangeListener(this::onEnabledChanged);

        final TextView userscriptInfo = findViewById(R.id.userscript_info);
        // buildDetailsText is passed as a method reference rather than its result.
        ViewHelper.setHtmlText(userscriptInfo, this::buildDetailsText);

        reinstallButton = findViewById(R.id.reinstall);
        reinstallButton.setOnClickListener(this::onReinstallClicked);

        final View deleteButton = findViewById(R.id.delete);
        deleteButton.setOnClickListener(this::onDeleteClicked);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Links the details scroll view with the reinstall button. This runs when the options menu
        // is created, after the layout has been set in onCreate.
        ViewHelper.applyScrollElevation(
                findViewById(R.id.extensions_details_scroll),
                reinstallButton
        );

        return super.onCreateOptionsMenu(menu);
    }
}
