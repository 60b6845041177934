/*
 * Shows and edits the stealth mode settings: a master switch, a list of protection levels, and a
 * block of custom switches and editable values that is visible only for the CUSTOM level. All
 * state is loaded in onCreate from StealthModeService into the shared stealthSettings object.
 * Every switch change or accepted dialog edit changes that object and then saves the whole object
 * back through the service. Strip tracking is the exception: it toggles a filter and its privacy
 * group through FilterGroupService. setSettingsEnabled works out which controls are enabled from
 * the master switch, the level and each parent switch, and onResume refreshes that state and all
 * value summaries.
 */
package com.torlanex.android.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlanex.android.AppComponents;
import com.torlanex.android.AppCore;
import com.torlanex.android.R;
import com.torlanex.android.helpers.HelpUrlBuilder;
import com.torlanex.android.filtering.api.StealthSettings;
import com.torlanex.android.model.enums.StealthModeProtectionLevel;
import com.torlanex.android.model.filters.Filter;
import com.torlanex.android.model.filters.FilterGroup;
import com.torlanex.android.service.FilterGroupService;
import com.torlanex.android.service.StealthModeService;
import com.torlanex.android.ui.dialog.DialogFactory;
import com.torlanex.android.ui.other.EditableItem;
import com.torlanex.android.ui.other.ProtectionLevelAdapter;
import com.torlanex.android.ui.other.SpacingItemDecoration;
import com.torlanex.android.ui.other.SwitchTextItem;
import com.torlanex.android.ui.other.TextSummaryItem;
import com.torlanex.android.ui.utils.NavigationHelper;
import com.torlanex.android.ui.utils.SnackbarHelper;
import com.torlanex.commons.net.AddressFormatter;
import com.torlanex.commons.net.RefererValidator;
import com.torlanex.commons.util.SafeParser;

import java.util.Arrays;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Listens to its own switches through onCheckedChanged, to its value rows through onClick, and to
 * the protection level adapter; switchItem, footerView and detailsView are inherited fields that
 * are assigned in onCreate.
 */
public class StealthModeActivity extends PremiumModuleActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ProtectionLevelAdapter.ProtectionLevelListener {
    private StealthModeService stealthModeService;

    private SwitchTextItem hideSearchQueriesSwitch;
    private SwitchTextItem sendDoNotTrackSwitch;

    private SwitchTextItem stripTrackingSwitch;
    // Null when the filter is not available
    private Filter stripTrackingFilter;

    private SwitchTextItem thirdPartyCookiesSwitch;
    private TextSummaryItem thirdPartyCookiesValue;

    private SwitchTextItem firstPartyCookiesSwitch;
    private TextSummaryItem firstPartyCookiesValue;

    private SwitchTextItem hideRefererSwitch;
    private TextSummaryItem customRefererItem;

    private SwitchTextItem hideUserAgentSwitch;
    private TextSummaryItem customUserAgentItem;

    private SwitchTextItem hideIpAddressSwitch;
    private TextSummaryItem customIpAddressItem;

    private SwitchTextItem disableCacheSwitch;
    private SwitchTextItem disableAuthorizationSwitch;
    private SwitchTextItem blockWebRtcSwitch;
    private SwitchTextItem blockPushSwitch;
    private SwitchTextItem blockLocationSwitch;
    private SwitchTextItem removeXClientDataSwitch;

    private LinearLayout customSettingsLayout;

    private ProtectionLevelAdapter protectionLevelAdapter;

    /**
     * A single mutable settings instance shared by all handlers. Every change writes into it and
     * then the whole instance is passed to saveSettings, so it must be loaded before any listener
     * or setSettingsEnabled runs.
     */
    private StealthSettings stealthSettings;
    private FilterGroupService filterGroupService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stealth_mode);

        AppComponents components = AppComponents.getInstance(this);
        this.stealthModeService = components.stealthModeService;
        this.filterGroupService = components.filterGroupService;

        // Looked up by a fixed id; a null result hides the strip tracking switch below, and no
        // listener is attached to it.
        this.stripTrackingFilter = this.filterGroupService.getFilterById(17);

        this.switchItem = findViewById(R.id.switch_layout);
        this.switchItem.setupEvent("stealth_mode_enabled");
        // The check state is restored before the listener is attached, so restoring it does not
        // call setEnabled on the service; every switch below follows the same order.
        this.switchItem.setChecked(this.stealthModeService.isEnabled());
        this.switchItem.setOnCheckedChangeListener((buttonView, isChecked) -> onStealthEnabledChanged(buttonView, isChecked));

        this.footerView = findViewById(R.id.premium_warning);
        this.detailsView = findViewById(R.id.description_wrapper);

        // Every protection level is offered, the service's current level is preselected, and
        // selections come back to this activity through onProtectionLevelSelected.
        this.protectionLevelAdapter = new ProtectionLevelAdapter(this, Arrays.asList(StealthModeProtectionLevel.values()));
        this.protectionLevelAdapter.setSelectedLevel(this.stealthModeService.getProtectionLevel());
        this.protectionLevelAdapter.listener = this;

        RecyclerView protectionLevelsList = findViewById(R.id.levels_list);
        protectionLevelsList.setLayoutManager(new LinearLayoutManager(this));
        protectionLevelsList.addItemDecoration(new SpacingItemDecoration(this));
        protectionLevelsList.setNestedScrollingEnabled(false);
        protectionLevelsList.setAdapter(this.protectionLevelAdapter);

        // Must run before the switches below read their states and before setSettingsEnabled,
        // because both read stealthSettings.
        this.stealthSettings = this.stealthModeService.getSettings();

        this.hideSearchQueriesSwitch = findViewById(R.id.hide_search_queries);
        this.hideSearchQueriesSwitch.setChecked(this.stealthSettings.isHideSearchQuery());
        this.hideSearchQueriesSwitch.setOnCheckedChangeListener(this);

        this.sendDoNotTrackSwitch = findViewById(R.id.send_do_not_track_header);
        this.sendDoNotTrackSwitch.setChecked(this.stealthSettings.isSendDoNotTrackHeader());
        this.sendDoNotTrackSwitch.setOnCheckedChangeListener(this);

        this.stripTrackingSwitch = findViewById(R.id.strip_tracking_parameters);
        if (this.stripTrackingFilter == null) {
            this.stripTrackingSwitch.setVisibility(View.GONE);
        } else {
            this.stripTrackingSwitch.setChecked(this.stripTrackingFilter.isEnabled());
            this.stripTrackingSwitch.setOnCheckedChangeListener(this);
        }

        this.thirdPartyCookiesSwitch = findViewById(R.id.third_party_cookies);
        this.thirdPartyCookiesSwitch.setChecked(this.stealthSettings.isSelfDestructingThirdPartyCookie());
        this.thirdPartyCookiesSwitch.setOnCheckedChangeListener(this);

        // Value rows open edit dialogs through onClick; their summaries are filled in onResume,
        // not here.
        this.thirdPartyCookiesValue = findViewById(R.id.third_party_cookies_value);
        this.thirdPartyCookiesValue.setOnClickListener(this);

        this.firstPartyCookiesSwitch = findViewById(R.id.first_party_cookies);
        this.firstPartyCookiesSwitch.setChecked(this.stealthSettings.isSelfDestructingFirstPartyCookie());
        this.firstPartyCookiesSwitch.setOnCheckedChangeListener(this);

        this.firstPartyCookiesValue = findViewById(R.id.first_party_cookies_value);
        this.firstPartyCookiesValue.setOnClickListener(this);

        this.disableCacheSwitch = findViewById(R.id.disable_cache_third_party_requests);
        this.disableCacheSwitch.setChecked(this.stealthSettings.isDisableCacheThirdPartyRequest());
        this.disableCacheSwitch.setOnCheckedChangeListener(this);

        this.disableAuthorizationSwitch = findViewById(R.id.disable_authorization_third_party_requests);
        this.disableAuthorizationSwitch.setChecked(this.stealthSettings.isDisableAuthorizationThirdPartyRequests());
        this.disableAuthorizationSwitch.setOnCheckedChangeListener(this);

        this.blockWebRtcSwitch = findViewById(R.id.block_webrtc);
        this.blockWebRtcSwitch.setChecked(this.stealthSettings.isBlockWebRtc());
        this.blockWebRtcSwitch.setOnCheckedChangeListener(this);

        this.blockPushSwitch = findViewById(R.id.block_push_api);
        this.blockPushSwitch.setChecked(this.stealthSettings.isBlockPush());
        this.blockPushSwitch.setOnCheckedChangeListener(this);

        this.blockLocationSwitch = findViewById(R.id.block_location);
        this.blockLocationSwitch.setChecked(this.stealthSettings.isBlockLocation());
        this.blockLocationSwitch.setOnCheckedChangeListener(this);

        this.hideRefererSwitch = findViewById(R.id.hide_referer);
        this.hideRefererSwitch.setChecked(this.stealthSettings.isHideReferer());
        this.hideRefererSwitch.setOnCheckedChangeListener(this);

        this.customRefererItem = findViewById(R.id.custom_referer);
        this.customRefererItem.setOnClickListener(this);

        this.hideUserAgentSwitch = findViewById(R.id.hide_user_agent);
        this.hideUserAgentSwitch.setChecked(this.stealthSettings.isHideUserAgent());
        this.hideUserAgentSwitch.setOnCheckedChangeListener(this);

        this.customUserAgentItem = findViewById(R.id.custom_user_agent);
        this.customUserAgentItem.setOnClickListener(this);

        this.hideIpAddressSwitch = findViewById(R.id.hide_ip_address);
        this.hideIpAddressSwitch.setChecked(this.stealthSettings.isHideIpAddress());
        this.hideIpAddressSwitch.setOnCheckedChangeListener(this);

        this.customIpAddressItem = findViewById(R.id.custom_ip_address);
        this.customIpAddressItem.setOnClickListener(this);

        this.removeXClientDataSwitch = findViewById(R.id.remove_x_client_data_header);
        this.removeXClientDataSwitch.setChecked(this.stealthSettings.isRemoveXClientDataHeader());
        this.removeXClientDataSwitch.setOnCheckedChangeListener(this);

        this.customSettingsLayout = findViewById(R.id.custom_settings);
        // The custom block is shown only when the stored level is CUSTOM.
        updateCustomSettingsVisibility(this.stealthModeService.getProtectionLevel());

        // Uses the master switch alone. onResume then calls updateProtectionState, which also
        // requires the CUSTOM level, so the enabled state the user finally sees comes from there.
        setSettingsEnabled(this.stealthModeService.isEnabled());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_stealth_mode, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Help opens a page built from the stealth mode help page and the tag
        // activity_stealth_mode; any other item goes to the superclass.
        if (item.getItemId() == R.id.help) {
            NavigationHelper.openUrl(this, HelpUrlBuilder.build(getApplicationContext(), AppCore.getInstance().getStealthModePage(), "activity_stealth_mode"));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the OK handler for an edit dialog. It checks the text by view id. On success it
     * dismisses the dialog, stores the value in stealthSettings, saves it and refreshes the
     * matching summary. On failure the dialog is not dismissed here, and the field shows its error
     * text.
     */
    private DialogInterface.OnClickListener createSaveClickListener(final EditableItem editableItem, final int viewId) {
        return (dialog, which) -> {
            Editable text = editableItem.getText();
            boolean isValid = false;
            if (viewId == R.id.custom_user_agent) {
                // Any non-null text is accepted for the user agent, including blank text.
                isValid = text != null;
            } else if (viewId == R.id.first_party_cookies_value || viewId == R.id.third_party_cookies_value) {
                Integer value = null;
                if (text != null) {
                    // Cookie values must parse as an integer of zero or more: "30" passes, "-5"
                    // fails the range check, and "abc" parses to null and fails.
                    value = SafeParser.toIntegerOrNull(text.toString());
                }
                isValid = value != null && value >= 0;
            } else if (viewId == R.id.custom_referer) {
                // A blank referer is accepted and means no custom value, so the summary then shows
                // the default text; any other text is checked by RefererValidator.
                isValid = text == null || StringUtils.isBlank(text.toString()) || RefererValidator.isValid(text.toString());
            } else if (viewId == R.id.custom_ip_address) {
                isValid = text != null;
                if (isValid) {
                    String ipAddress = text.toString();
                    isValid = StringUtils.isBlank(ipAddress) || AddressFormatter.isIpv4Address(ipAddress) || AddressFormatter.isIpv6Address(ipAddress);
                }
            }

            // A view id that matched none of the cases above leaves isValid false, so for such an
            // id the handler can only show the error.
            if (isValid) {
                dialog.dismiss();
                if (viewId == R.id.custom_ip_address) {
                    this.stealthSettings.setIpAddress(text.toString());
                    this.stealthModeService.saveSettings(this.stealthSettings);
                    updateIpAddressSummary();
                } else if (viewId == R.id.first_party_cookies_value) {
                    // Parsed again from the same text, which the check above has already proved is
                    // a non-negative integer.
                    this.stealthSettings.setFirstPartyCookieValue(SafeParser.toIntegerOrNull(text.toString()));
                    this.stealthModeService.saveSettings(this.stealthSettings);
                    updateFirstPartyCookieSummary();
                } else if (viewId == R.id.third_party_cookies_value) {
                    this.stealthSettings.setThirdPartyCookieValue(SafeParser.toIntegerOrNull(text.toString()));
                    this.stealthModeService.saveSettings(this.stealthSettings);
                    updateThirdPartyCookieSummary();
                } else if (viewId == R.id.custom_referer) {
                    this.stealthSettings.setReferer(text.toString());
                    this.stealthModeService.saveSettings(this.stealthSettings);
                    updateRefererSummary();
                } else if (viewId == R.id.custom_user_agent) {
                    this.stealthSettings.setUserAgent(text.toString());
                    this.stealthModeService.saveSettings(this.stealthSettings);
                    updateUserAgentSummary();
                }
            } else {
                editableItem.showError();
            }
        };
    }

    /**
     * Fills the dialog field. The two cookie value ids get a numeric input type; every other id
     * gets a text input type.
     */
    private static void setupEditableItem(EditableItem editableItem, int titleId, int descriptionId, int hintId, String text, int errorTextId, int viewId) {
        editableItem.setTitle(titleId);
        editableItem.setErrorText(errorTextId);
        editableItem.setHint(hintId);
        editableItem.setDescription(descriptionId);
        editableItem.setText(text);
        if (viewId == R.id.first_party_cookies_value || viewId == R.id.third_party_cookies_value) {
            editableItem.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            editableItem.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    /**
     * Inflates the shared new item dialog layout and sets up its EditableItem for one setting. It
     * then shows an input dialog whose OK button runs createSaveClickListener and which also has a
     * cancel button.
     */
    private void showEditDialog(int headerId, int titleId, int descriptionId, int hintId, String text, int errorTextId, int viewId) {
        final LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.new_item_dialog, null, false);
        final EditableItem editableItem = contentView.findViewById(R.id.new_item);
        // If the layout has no such field, an indefinite snackbar anchored on the master switch
        // reports a generic error and no dialog opens.
        if (editableItem == null) {
            SnackbarHelper.showIndefiniteMessage(switchItem, R.string.progressGenericErrorText);
            return;
        }

        TextView descriptionView = contentView.findViewById(R.id.description);
        // A zero descriptionId, as the cookie and IP dialogs pass, leaves the description view in
        // the state its layout gives it.
        if (descriptionId != 0 && descriptionView != null) {
            descriptionView.setText(descriptionId);
            descriptionView.setVisibility(View.VISIBLE);
        }

        setupEditableItem(editableItem, titleId, descriptionId, hintId, text, errorTextId, viewId);

        DialogFactory.InputDialog.InputBuilder titledBuilder = new DialogFactory.InputDialog.InputBuilder(this).setTitle(headerId);
        titledBuilder.contentView = contentView;

        DialogFactory.InputDialog.InputBuilder inputBuilder = titledBuilder
                .setPositiveButtonText(getString(R.string.ok), createSaveClickListener(editableItem, viewId))
                .setCancelButton();

        // When the dialog is shown, the field's keyboard is toggled through hideKeyboard.
        inputBuilder.showListener = dialog -> hideKeyboard(editableItem, dialog);

        inputBuilder.createAndShow();
    }

    /**
     * Only toggles the keyboard of the given field; the dialog argument is not used.
     */
    private static void hideKeyboard(EditableItem editableItem, DialogInterface dialog) {
        editableItem.toggleKeyboard();
    }

    /**
     * Saves the master switch state and then works out again which controls are enabled.
     */
    private void onStealthEnabledChanged(CompoundButton buttonView, boolean isChecked) {
        this.stealthModeService.setEnabled(isChecked);

        updateProtectionState(isChecked);
    }

    /**
     * Level rows follow the master switch. The custom settings are enabled only when the master
     * switch is on and the stored level is CUSTOM, so a switch that is on with any other level
     * still disables them.
     */
    private void updateProtectionState(boolean isChecked) {
        this.protectionLevelAdapter.setItemsEnabled(isChecked);

        setSettingsEnabled(isChecked && this.stealthModeService.getProtectionLevel().equals(StealthModeProtectionLevel.CUSTOM));
    }

    private void updateCustomSettingsVisibility(StealthModeProtectionLevel protectionLevel) {
        this.customSettingsLayout.setVisibility(protectionLevel == StealthModeProtectionLevel.CUSTOM ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets each custom control's enabled state and passes the message id used while it is
     * disabled. Each value row is first set like its switch. If its parent switch in
     * stealthSettings is off, it is then disabled again with its own message, and this override
     * must come after the general call or it would be lost. Example: enabled true with hideReferer
     * false leaves the referer switch enabled but disables the custom referer row with the custom
     * referrer message.
     */
    private void setSettingsEnabled(boolean enabled) {
        findViewById(R.id.general_title).setEnabled(enabled);
        findViewById(R.id.tracking_methods_title).setEnabled(enabled);
        findViewById(R.id.broswer_api_title).setEnabled(enabled);
        findViewById(R.id.miscellaneous_title).setEnabled(enabled);

        // Called even when the strip tracking switch is hidden because its filter was not found.
        this.stripTrackingSwitch.setEnabled(enabled, R.string.stealth_mode_disable_message);

        this.thirdPartyCookiesSwitch.setEnabled(enabled, R.string.stealth_mode_disable_message);
        this.thirdPartyCookiesValue.setEnabled(enabled, R.string.stealth_mode_disable_message);
        if (!this.stealthSettings.isSelfDestructingThirdPartyCookie()) {
            this.thirdPartyCookiesValue.setEnabled(false, R.string.third_party_cookies_disable_message);
        }

        this.firstPartyCookiesSwitch.setEnabled(enabled, R.string.stealth_mode_disable_message);
        this.firstPartyCookiesValue.setEnabled(enabled, R.string.stealth_mode_disable_message);
        if (!this.stealthSettings.isSelfDestructingFirstPartyCookie()) {
            this.firstPartyCookiesValue.setEnabled(false, R.string.first_party_cookies_disable_message);
        }

        this.hideRefererSwitch.setEnabled(enabled, R.string.stealth_mode_disable_message);
        this.customRefererItem.setEnabled(enabled, R.string.stealth_mode_disable_message);
        if (!this.stealthSettings.isHideReferer()) {
            this.customRefererItem.setEnabled(false, R.string.custom_referrer_disable_message);
        }

        this.hideUserAgentSwitch.setEnabled(enabled, R.string.stealth_mode_disable_message);
        this.customUserAgentItem.setEnabled(enabled, R.string.stealth_mode_disable_message);
        if (!this.stealthSettings.isHideUserAgent()) {
            this.customUserAgentItem.setEnabled(false, R.string.custom_user_agent_disable_message);
        }

        this.hideIpAddressSwitch.setEnabled(enabled, R.string.stealth_mode_disable_message);
        this.customIpAddressItem.setEnabled(enabled, R.string.stealth_mode_disable_message);
        if (!this.stealthSettings.isHideIpAddress()) {
            this.customIpAddressItem.setEnabled(false, R.string.custom_ip_address_disable_message);
        }

        this.hideSearchQueriesSwitch.setEnabled(enabled, R.string.stealth_mode_disable_message);
        this.sendDoNotTrackSwitch.setEnabled(enabled, R.string.stealth_mode_disable_message);
        this.disableCacheSwitch.setEnabled(enabled, R.string.stealth_mode_disable_message);
        this.disableAuthorizationSwitch.setEnabled(enabled, R.string.stealth_mode_disable_message);
        this.blockWebRtcSwitch.setEnabled(enabled, R.string.stealth_mode_disable_message);
        this.blockPushSwitch.setEnabled(enabled, R.string.stealth_mode_disable_message);
        this.blockLocationSwitch.setEnabled(enabled, R.string.stealth_mode_disable_message);
        this.removeXClientDataSwitch.setEnabled(enabled, R.string.stealth_mode_disable_message);
    }

    private void updateUserAgentSummary() {
        // A null or blank user agent shows the default_value text in the summary; referer and IP
        // address summaries below work the same way.
        String userAgent = StringUtils.defaultIfBlank(this.stealthSettings.getUserAgent(), getString(R.string.default_value));
        this.customUserAgentItem.setSummary(getString(R.string.custom_user_agent_summary, userAgent));
    }

    private void updateRefererSummary() {
        String referer = StringUtils.defaultIfBlank(this.stealthSettings.getReferer(), getString(R.string.default_value));
        this.customRefererItem.setSummary(getString(R.string.custom_referer_summary, referer));
    }

    private void updateFirstPartyCookieSummary() {
        // The stored number is formatted into the summary as it is; for example, a stored 30 gives
        // the summary string filled with 30.
        int value = this.stealthSettings.getFirstPartyCookieValue();
        this.firstPartyCookiesValue.setSummary(getString(R.string.first_party_cookies_value_summary, value));
    }

    private void updateThirdPartyCookieSummary() {
        int value = this.stealthSettings.getThirdPartyCookieValue();
        this.thirdPartyCookiesValue.setSummary(getString(R.string.third_party_cookies_value_summary, value));
    }

    private void updateIpAddressSummary() {
        String ipAddress = StringUtils.defaultIfBlank(this.stealthSettings.getIpAddress(), getString(R.string.default_value));
        this.customIpAddressItem.setSummary(getString(R.string.custom_ip_address_summary, ipAddress));
    }


    /**
     * Saves the chosen level; the custom settings are enabled and shown only for CUSTOM, and the
     * master switch is not checked here.
     */
    @Override
    public final void onProtectionLevelSelected(StealthModeProtectionLevel protectionLevel) {
        this.stealthModeService.setProtectionLevel(protectionLevel);

        setSettingsEnabled(protectionLevel == StealthModeProtectionLevel.CUSTOM);
        updateCustomSettingsVisibility(protectionLevel);
    }

    /**
     * Tells the adapter whether protection is on, using the master switch state from the service.
     */
    @Override
    public final boolean isProtectionEnabled() {
        return this.stealthModeService.isEnabled();
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Handlers are chosen by the button's tag, not its id. Each switch registered in onCreate
        // must carry an Integer tag equal to one of these R.id values. A missing tag throws
        // IllegalArgumentException, and a tag of another type fails the cast.
        Integer tag = (Integer) buttonView.getTag();
        if (tag == null) {
            throw new IllegalArgumentException("The tag is empty for the compound button:" + buttonView);
        }

        if (R.id.hide_search_queries == tag) {
            this.stealthSettings.setHideSearchQuery(isChecked);
        } else if (R.id.send_do_not_track_header == tag) {
            this.stealthSettings.setSendDoNotTrackHeader(isChecked);
        } else if (R.id.strip_tracking_parameters == tag) {
            // Only this branch leaves stealthSettings unchanged; it toggles the filter itself
            // through FilterGroupService.
            this.filterGroupService.setFilterEnabled(this.stripTrackingFilter, isChecked);

            if (isChecked) {
                // The filter is enabled, so the whole privacy group is enabled too
                this.filterGroupService.setGroupEnabled(FilterGroup.PRIVACY, true);
            } else {
                // If the group has no enabled filter left, disable the whole group
                if (IterableUtils.find(this.filterGroupService.getFilters(FilterGroup.PRIVACY), Filter::isEnabled) == null) {
                    this.filterGroupService.setGroupEnabled(FilterGroup.PRIVACY, false);
                }
            }
        } else if (R.id.disable_cache_third_party_requests == tag) {
            this.stealthSettings.setDisableCacheThirdPartyRequest(isChecked);
        } else if (R.id.block_webrtc == tag) {
            this.stealthSettings.setBlockWebRtc(isChecked);
        } else if (R.id.block_push_api == tag) {
            this.stealthSettings.setBlockPush(isChecked);
        } else if (R.id.block_location == tag) {
            this.stealthSettings.setBlockLocation(isChecked);
        } else if (R.id.remove_x_client_data_header == tag) {
            this.stealthSettings.setRemoveXClientDataHeader(isChecked);
        } else if (R.id.disable_authorization_third_party_requests == tag) {
            this.stealthSettings.setDisableAuthorizationThirdPartyRequests(isChecked);
        } else if (R.id.hide_ip_address == tag) {
            this.stealthSettings.setHideIpAddress(isChecked);
            // Turning a parent switch on or off also enables or disables its value row with that
            // row's own message, the same as setSettingsEnabled does.
            this.customIpAddressItem.setEnabled(isChecked, R.string.custom_ip_address_disable_message);
        } else if (R.id.hide_user_agent == tag) {
            this.stealthSettings.setHideUserAgent(isChecked);
            this.customUserAgentItem.setEnabled(isChecked, R.string.custom_user_agent_disable_message);
        } else if (R.id.hide_referer == tag) {
            this.stealthSettings.setHideReferer(isChecked);
            this.customRefererItem.setEnabled(isChecked, R.string.custom_referrer_disable_message);
        } else if (R.id.third_party_cookies == tag) {
            this.stealthSettings.setSelfDestructingThirdPartyCookie(isChecked);
            this.thirdPartyCookiesValue.setEnabled(isChecked, R.string.third_party_cookies_disable_message);
        } else if (R.id.first_party_cookies == tag) {
            this.stealthSettings.setSelfDestructingFirstPartyCookie(isChecked);
            this.firstPartyCookiesValue.setEnabled(isChecked, R.string.first_party_cookies_disable_message);
        }

        // Saved once after whichever branch ran, including the strip tracking branch and tags that
        // match no branch.
        this.stealthModeService.saveSettings(this.stealthSettings);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Each row opens a dialog filled with its current value. The cookie and IP rows pass 0 as
        // the description, and the id passed last decides how createSaveClickListener checks and
        // stores the edit.
        if (id == R.id.third_party_cookies_value) {
            showEditDialog(R.string.third_party_cookies_value_title, R.string.cookies_value_header, 0,
                    R.string.enter_value_hint, String.valueOf(this.stealthSettings.getThirdPartyCookieValue()),
                    R.string.number_of_minutes_value_error_message, id);
        } else if (id == R.id.first_party_cookies_value) {
            showEditDialog(R.string.first_party_cookies_value_title, R.string.cookies_value_header, 0,
                    R.string.enter_value_hint, String.valueOf(this.stealthSettings.getFirstPartyCookieValue()),
                    R.string.number_of_minutes_value_error_message, id);
        } else if (id == R.id.custom_referer) {
            showEditDialog(R.string.custom_referer_title, R.string.enter_value_hint, R.string.custom_referer_default_behavior,
                    R.string.enter_value_hint, this.stealthSettings.getReferer(), R.string.custom_referer_error, id);
        } else if (id == R.id.custom_user_agent) {
            showEditDialog(R.string.custom_user_agent_title, R.string.enter_value_hint, R.string.custom_user_agent_default_behavior,
                    R.string.enter_value_hint, this.stealthSettings.getUserAgent(), R.string.custom_user_agent_error, id);
        } else if (id == R.id.custom_ip_address) {
            showEditDialog(R.string.custom_ip_address_title, R.string.enter_ip_title, 0,
                    R.string.enter_value_hint, this.stealthSettings.getIpAddress(), R.string.custom_ip_address_error, id);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applies the enabled state again, replacing the master-only state set in onCreate, then
        // fills all five summaries from stealthSettings.
        updateProtectionState(this.stealthModeService.isEnabled());

        updateThirdPartyCookieSummary();
        updateFirstPartyCookieSummary();

        updateUserAgentSummary();
        updateRefererSummary();
        updateIpAddressSummary();
    }
}
