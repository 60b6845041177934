/*
 * Runs the settings screen for userscript extensions: a master switch that turns the module on or
 * off, a list of installed scripts each with its own toggle, and a flow for adding a new script
 * from a typed path or a picked file. Adding runs from showAddDialog or onActivityResult into
 * processPathInput, then loadExtension on a worker thread, then back on the UI thread to
 * onLoadResult on failure or showExtensionInfoDialog on success, then onAddClicked, an optional
 * overwrite prompt, and addExtension. The loaded script waits in pendingExtension between these
 * steps, and pathInput and addDialog point at the add dialog currently shown. The service fields
 * are filled in onViewCreated, and the handlers that use them depend on that having run.
 */
package com.torlanex.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.torlanex.android.AppComponents;
import com.torlanex.android.AppCore;
import com.torlanex.android.R;
import com.torlanex.android.helpers.HelpUrlBuilder;
import com.torlanex.android.api.UriBuilder;
import com.torlanex.android.filtering.api.Userscript;
import com.torlanex.android.filtering.api.UserscriptMeta;
import com.torlanex.android.filtering.commons.NetworkUtils;
import com.torlanex.android.model.enums.Id;
import com.torlanex.android.service.NotificationService;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.android.service.ProtectionService;
import com.torlanex.android.service.UserscriptManager;
import com.torlanex.android.service.job.JobService;
import com.torlanex.android.ui.ExtensionDetailsActivity;
import com.torlanex.android.ui.dialog.Dialog;
import com.torlanex.android.ui.dialog.DialogFactory;
import com.torlanex.android.ui.other.EditableItem;
import com.torlanex.android.ui.other.SwitchTextCellItem;
import com.torlanex.android.ui.utils.FileChooserUtils;
import com.torlanex.android.ui.utils.NavigationHelper;
import com.torlanex.android.ui.utils.SnackbarHelper;
import com.torlanex.android.ui.utils.ViewHelper;
import com.torlanex.commons.concurrent.ThreadManager;
import com.torlanex.kit.compatibility.CompatibilityChecks;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SettingsExtensionsFragment extends PremiumModuleFragment {
    private ExtensionsAdapter adapter;
    /**
     * True while the add dialog should be reopened on resume: set when the fragment has arguments,
     * overridden by the saved "open_dialog" state, and cleared when the dialog is dismissed or
     * cancelled.
     */
    private boolean dialogOpened;

    private UserscriptManager userscriptService;

    private ProtectionService protectionService;

    private NotificationService messageService;

    private PreferencesService preferencesService;

    private JobService jobService;

    /**
     * Script loaded but not yet added. loadExtension writes it on a worker thread and the UI
     * thread reads it. Any edit to the path clears it, and addExtension clears it once the script
     * is stored.
     */
    private Userscript pendingExtension;

    /**
     * Both belong to the most recently built add dialog, so a file picked from it can be written
     * back and loaded with that dialog's preloader.
     */
    private EditableItem pathInput;
    private Dialog addDialog;

    @Override
    public final int getTitleResId() {
        return R.string.settings_extensions;
    }

    @Override
    public final boolean isModuleEnabled() {
        return userscriptService.isEnabled();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 42 is handled, the code that onBrowseClicked
        // passes to the file chooser.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode != 42)
            return;
        if (data != null) {
            Uri selectedUri = data.getData();
            if (pathInput != null && selectedUri != null) {
                String uriString = selectedUri.toString();
                // The picked URI is loaded at once, as though "Next" had been pressed, so the user
                // does not have to confirm it again.
                pathInput.setText(uriString);
                processPathInput(pathInput, uriString, addDialog);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_extensions, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_extensions_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_help) {
            NavigationHelper.openUrl(getActivity(), HelpUrlBuilder.buildUrl(getContext(), AppCore.getInstance().getExtensionsPage(), "settings_extensions_fragment"));
            return true;
        } else if (id == R.id.menu_reset) {
            new DialogFactory.DialogBuilder.AlertDialogBuilder(getContext())
                    .setTitle(R.string.settings_extensions_dialog_reset)
                    .setPositiveButton(R.string.settings_extensions_menu_reset, this::onResetConfirmed)
                    .setCancelButton().createAndShow();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the rows from the adapter's list so that they match the script states when the
        // screen returns.
        adapter.notifyDataSetChanged();
        Bundle args = getArguments();
        // The dialog reopens only while the flag is set and the arguments carry the script
        // location, so a dialog the user closed stays closed.
        if (dialogOpened && args != null && args.containsKey("userscript_data")) {
            Uri data = args.getParcelable("userscript_data");
            // The prefilled path is built from the passed Uri by UriBuilder.buildLocation with the
            // "location=" prefix.
            showAddDialog(UriBuilder
                    .buildLocation("location=", data));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the flag so that onViewCreated can restore it after the fragment is recreated.
        outState.putBoolean("open_dialog", dialogOpened);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        setHasOptionsMenu(true);

        // Every handler below relies on these services, so none of them can work unless this point
        // was reached with an attached activity.
        AppComponents components = AppComponents.getInstance(activity);

        this.userscriptService = components.userscriptManager;
        this.protectionService = components.protectionService;
        this.messageService = components.notificationService;
        this.preferencesService = components.preferencesService;
        this.jobService = components.jobService;

        this.switchItem = view.findViewById(R.id.switchItem);
        boolean enabled = userscriptService.isEnabled();
        // While the module is off, the whole extensions layout, list included, is disabled.
        ViewHelper.setEnabledRecursive(view.findViewById(R.id.extensions_layout), enabled);
        switchItem.setOnCheckedChangeListener((buttonView, isChecked) -> onExtensionsSwitchChanged(view, buttonView, isChecked));

        this.premiumWarning = view.findViewById(R.id.premium_warning);
        this.descriptionWrapper = view.findViewById(R.id.description_wrapper);

        // Add extension
        View addExtensionButton = view.findViewById(R.id.add_extension);
        addExtensionButton.setOnClickListener(this::onAddExtensionClicked);

        initAdapter(activity, view, enabled);

        // The default comes from whether arguments exist, and a saved state then takes precedence
        // over it.
        this.dialogOpened = getArguments() != null;
        if (savedInstanceState != null && savedInstanceState.containsKey("open_dialog")) {
            this.dialogOpened = savedInstanceState.getBoolean("open_dialog");
        }
    }

    /**
     * Builds a new adapter over the manager's current script list, which also rebinds the list
     * after a reset. With no view, the old adapter is kept.
     */
    private void initAdapter(Activity activity, View view, boolean enabled) {
        if (view != null) {
            this.adapter = new ExtensionsAdapter(activity, userscriptService.getUserscripts(), enabled);
            ((ListView) view.findViewById(R.id.list)).setAdapter(adapter);
        }
    }

    /**
     * After a reset the adapter is rebuilt rather than only notified, and it keeps the current
     * enabled flag.
     */
    private void onResetConfirmed(DialogInterface dialog, int which) {
        userscriptService.reset();
        dialog.dismiss();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            initAdapter(activity, getView(), adapter.enabled);
        }
    }

    /**
     * The first dialog is the script info dialog and the second is the name-exists prompt. Both
     * are closed before the script with the same name is added over the old one.
     */
    private void onOverwriteConfirmed(DialogInterface dialog, DialogInterface d, int which) {
        dialog.dismiss();
        d.dismiss();
        addExtension();
    }

    private void onBrowseClicked(View view) {
        FileChooserUtils.openChooser(this, "*/*", "txt", 42);
    }

    /**
     * The preference is saved before applySettings runs, so the protection service applies the new
     * state. After that, the rows, the layout and the background job follow the switch.
     */
    private void onExtensionsSwitchChanged(View view, CompoundButton buttonView, boolean isChecked) {
        preferencesService.setUserscriptsEnabled(isChecked);
        protectionService.applySettings();
        adapter.enabled = isChecked;
        ViewHelper.setEnabledRecursive(view.findViewById(R.id.extensions_layout), isChecked);
        if (isChecked) {
            jobService.startJobs(Id.USERSCRIPTS);
        } else {
            jobService.stopJob(Id.USERSCRIPTS);
        }
    }

    /**
     * The duplicate check uses the plain name from getName(), while the dialogs show the
     * context-based name.
     */
    private void onAddClicked(UserscriptMeta userscriptMeta, DialogInterface d, int which) {
        if (userscriptService.hasUserscript(userscriptMeta.getName())) {
            new DialogFactory.DialogBuilder.AlertDialogBuilder(getContext())
                    .setTitle(R.string.settings_extensions_dialog_name_exists_message)
                    .setPositiveButton(R.string.settings_extensions_dialog_overwrite_button, (dialog, which1) -> onOverwriteConfirmed(d, dialog, which1))
                    .setCancelButton().createAndShow();
        } else {
            d.dismiss();
            addExtension();
        }
    }

    private void processPathInput(EditableItem pathInput, String path, DialogInterface d) {
        // A load starts only when no loaded script is waiting, the path is not empty and there is
        // a dialog to show the preloader. In any other case the field just shows an error.
        if (pendingExtension == null && !path.isEmpty() && d != null) {
            ((Dialog) d).showPreloader();

            // Loading may read a file or the network, so it runs off the UI thread.
            ThreadManager.execute(() -> loadExtension(path, pathInput, d));
        } else {
            pathInput.showError();
        }
    }

    /**
     * A null path comes from the add button and leaves the field empty. A non-null path prefills
     * it.
     */
    private void showAddDialog(String path) {
        View v = getLayoutInflater().inflate(R.layout.dialog_add_extension, null);

        TextView attention = v.findViewById(R.id.attention);
        attention.setText(Html.fromHtml(getString(R.string.settings_extensions_be_careful)));

        v.findViewById(R.id.browse).setOnClickListener(this::onBrowseClicked);

        pathInput = v.findViewById(R.id.path);
        pathInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {/*empty*/}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Any edit invalidates the script that was loaded, so "Next" has to load it again,
                // and the edit also removes a stale error.
                if (pendingExtension != null) {
                    pendingExtension = null;
                }
                if (pathInput.isErrorVisible()) {
                    pathInput.hideError();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {/*empty*/}
        });

        if (path != null) {
            pathInput.setText(path);
        }

        DialogFactory.InputDialog.InputBuilder builder = new DialogFactory.InputDialog.InputBuilder(getContext())
                .setTitle(R.string.settings_extensions_new);
        builder.contentView = v;
        // The dialog stays open after "Next" until the extension has been loaded; its preloader
        // shows meanwhile (BaseDialog animates only a preloader the builder made visible).
        builder.showPreloaderFlag = true;
        builder = builder
                .setPositiveButton(R.string.next, this::onAddPathConfirmed)
                .setCancelButton();
        // Both dismissing and cancelling clear the flag, so onResume does not reopen a dialog the
        // user closed.
        builder.dismissListener = this::clearOpenDialogFlagOnDismiss;
        builder.cancelListener = this::clearOpenDialogFlag;
        addDialog = builder.createAndShow();
    }

    private void loadExtension(String path, EditableItem pathInput, DialogInterface d) {
        String trimmedPath = path.trim();

        // A null result means the load failed. The untrimmed path is still passed on to
        // onLoadResult.
        pendingExtension = userscriptService.loadUserscript(trimmedPath);

        Activity activity = getActivity();
        // If the fragment has lost its activity, nothing is shown for this result.
        if (activity != null) {
            if (pendingExtension == null) {
                // Without a connection the connectivity panel is opened instead of showing an error
                boolean noConnection = CompatibilityChecks.isAndroidQOrNewer() && !NetworkUtils.isNetworkConnected(activity);
                activity.runOnUiThread(() -> onLoadResult(noConnection, pathInput, path, activity, d));
            } else {
                activity.runOnUiThread(() -> showExtensionInfoDialog(d));
            }
        }
    }

    private void showExtensionInfoDialog(DialogInterface d) {
        // The add dialog closes before the meta check, so a script without meta just ends the flow
        // without a message.
        d.dismiss();
        if (pendingExtension == null || pendingExtension.getMeta() == null) {
            return;
        }

        UserscriptMeta meta = pendingExtension.getMeta();

        DialogFactory.DialogBuilder.AlertDialogBuilder builder = new DialogFactory.DialogBuilder.AlertDialogBuilder(getContext());
        builder.title = meta.getName(getContext());
        builder.message = getExtensionInfoDialogText(meta);
        builder.setPositiveButton(R.string.add, (d1, which) -> onAddClicked(meta, d1, which)).setCancelButton()
                .createAndShow();
    }

    @NonNull
    private Spanned getExtensionInfoDialogText(UserscriptMeta meta) {
        // For example, a description of "Blocks ads", a version of "1.2", no include entries and
        // match entries ["a","b"] give the description, a blank line, the bold version label with
        // "1.2" under it, a blank line, and the bold match label with "a, b". The include section
        // is left out.
        StringBuilder sb = new StringBuilder();
        appendSection(sb, 0, meta.getDescription(getContext()));
        appendSection(sb, R.string.settings_extensions_dialog_version, meta.getVersion());
        appendSection(sb, R.string.settings_extensions_dialog_include, StringUtils.join(meta.getInclude(), ", "));
        appendSection(sb, R.string.settings_extensions_dialog_match, StringUtils.join(meta.getMatch(), ", "));
        return Html.fromHtml(sb.toString());
    }

    private void appendSection(StringBuilder sb, int nameResId, String content) {
        // Empty or null content adds nothing. Separators go only between sections that are
        // present, and a resource id of 0 means no heading. The content is HTML-encoded so that
        // metadata text shows as plain text inside the markup.
        if (!StringUtils.isEmpty(content)) {
            sb.append(sb.length() > 0 ? "<br><br>" : "");
            if (nameResId != 0) {
                String name = getString(nameResId) + ":";
                sb.append("<b>" + name + "</b>");
                sb.append("<br>");
            }
            sb.append(TextUtils.htmlEncode(content));
        }
    }

    private void onLoadResult(boolean noConnection, EditableItem pathInput, String location, Activity activity, DialogInterface d) {
        if (!noConnection) {
            pathInput.showError();
            messageService.showToastResource(R.string.settings_extensions_dialog_error);
            // Locations beginning with "content" or "file" are cleared after a failure, while a
            // typed URL stays in the field so it can be edited.
            if (StringUtils.startsWithAny(location, "content", "file")) {
                pathInput.setText("");
            }
        } else {
            // If there is no connection, the connectivity panel opens instead of the error. The
            // preloader is hidden in both cases so the dialog can be used again.
            NavigationHelper.openInternetConnectivityPanel(activity);
        }
        ((Dialog) d).hidePreloader();
    }

    private void clearOpenDialogFlag(DialogInterface d) {
        dialogOpened = false;
    }

    private void onAddPathConfirmed(DialogInterface d, int which) {
        // Surrounding spaces are trimmed here, so a blank entry counts as empty and
        // processPathInput shows an error for it.
        String path = pathInput.getText().toString().trim();

        processPathInput(pathInput, path, d);
    }

    private void onAddExtensionClicked(View view) {
        showAddDialog(null);
    }

    private void addExtension() {
        // Covers a path edit that cleared the pending script while the info or overwrite dialog
        // was still open.
        if (pendingExtension == null) {
            return;
        }

        userscriptService.addUserscript(pendingExtension);

        adapter.notifyDataSetChanged();
        // applySettings runs after the script is stored, so the protection service picks up the
        // new script.
        protectionService.applySettings();

        String extensionName = pendingExtension.getMeta().getName(getContext());
        // The "{1}" placeholder in the message is replaced with the display name of the script.
        String message = getString(R.string.settings_extensions_added).replace("{1}", extensionName);
        SnackbarHelper.showLongMessage(getView(), message);

        // Clearing the field lets the next "Next" press start a new load.
        pendingExtension = null;
    }

    private void clearOpenDialogFlagOnDismiss(DialogInterface d) {
        dialogOpened = false;
    }

    /**
     * Binds each script to a switch row. enabled mirrors the master switch and is set by the
     * fragment without rebuilding the adapter.
     */
    final class ExtensionsAdapter extends ArrayAdapter<Userscript> {
        boolean enabled;

        ExtensionsAdapter(Context context, List<Userscript> objects, boolean enabled) {
            // A resource id of 0 is passed because getView inflates its own row layout.
            super(context, 0, objects);
            this.enabled = enabled;
        }

        @NonNull
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = SettingsExtensionsFragment.this.getLayoutInflater().inflate(R.layout.settings_extensions_list_item, null);
            }

            Userscript item = getItem(position);
            if (item != null) {
                final UserscriptMeta meta = item.getMeta();
                // The root of the row layout must be a SwitchTextCellItem, or this cast fails.
                SwitchTextCellItem cell = (SwitchTextCellItem) convertView;
                cell.setTitle(meta.getName(getContext()));
                cell.setSummary(meta.getDescription(getContext()));
                // The listeners are replaced on every bind, so a recycled row acts on the script
                // it shows now.
                cell.setCheckedQuietly(item.isEnabled());
                cell.setOnCheckedChangeListener((buttonView, isChecked) -> onItemToggled(meta, buttonView, isChecked));
                cell.setOnClickListener((view) -> openDetails(meta, view));
            }
            // Each row follows the master switch, including a row whose item is null.
            convertView.setEnabled(enabled);

            return convertView;
        }

        private void openDetails(UserscriptMeta meta, View view) {
            // The details screen gets the plain name from getName(), the same key the manager uses
            // for duplicates and toggles.
            Intent intent = new Intent(getActivity(), ExtensionDetailsActivity.class)
                    .putExtra("userscript_name", meta.getName());
            startActivity(intent);
        }

        private void onItemToggled(UserscriptMeta meta, CompoundButton buttonView, boolean isChecked) {
            // The toggle is saved under the script's plain name and then applied through the
            // protection service.
            userscriptService.setUserscriptEnabled(meta.getName(), isChecked);
            protectionService.applySettings();
        }
    }
}
