/*
 * Shows the details of a single filtering log event and lets the user act on the rules that
 * applied to it. launch parcels the event into an intent, and onCreate unwraps it and fills the
 * detail rows, hiding each row that has no value. updateButtons runs on every resume and after a
 * user rule is removed; it picks whether the block or the unblock button is visible from the
 * request status, the userRule field and whether filtering is enabled for the app or for DNS. Rule
 * actions go through handleRuleAction. It either opens AddRuleActivity, whose OK result is stored
 * in userRule, or shows a warning dialog whose OK removes a user rule, restarts protection and
 * refreshes the buttons.
 */
package com.torlanex.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.apps.AppIconLoader;
import com.torlanex.android.apps.AppNameUtils;
import com.torlanex.android.filtering.api.CertificateStoreType;
import com.torlanex.android.filtering.events.FilteringLogEvent;
import com.torlanex.android.filtering.events.FilteringLogEventType;
import com.torlanex.android.filtering.filter.AppRules;
import com.torlanex.android.model.filters.Filter;
import com.torlanex.android.service.CertificateService;
import com.torlanex.android.service.DnsFilterService;
import com.torlanex.android.service.FilterGroupService;
import com.torlanex.android.service.ProtectionService;
import com.torlanex.android.ui.dialog.DialogFactory;
import com.torlanex.android.ui.other.FilteringDetailsItem;
import com.torlanex.android.ui.utils.ClipboardUtils;
import com.torlanex.android.ui.utils.NavigationHelper;
import com.torlanex.android.ui.utils.SnackbarHelper;
import com.torlanex.android.ui.utils.UiHelper;
import com.torlanex.android.ui.utils.ViewHelper;
import com.torlanex.commons.net.AddressFormatter;
import com.torlanex.corelibs.proxy.AppliedStealthmodeOptions;
import com.torlanex.corelibs.proxy.ModifiedContentReason;
import com.torlanex.corelibs.proxy.ModifiedMetaReason;
import com.torlanex.corelibs.proxy.RequestStatus;
import com.torlanex.filter.NativeFilterRule;
import com.torlanex.filter.ResourceType;
import com.google.android.material.snackbar.Snackbar;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.parceler.Parcels;

/**
 * Acts as the click listener for filter-name wrappers only; those views carry their filter id as
 * an Integer tag.
 */
public class LogDetailsActivity extends SimpleBaseActivity implements View.OnClickListener {

    /**
     * Set once in onCreate from the intent extra; nearly every other method reads it.
     */
    private FilteringLogEvent event;
    private Button unblockButton;
    private Button blockButton;
    private String packageName;

    /**
     * Chooses between DnsFilterService and FilterGroupService for filter names, navigation and the
     * snackbar text.
     */
    private boolean isDnsEvent;
    /**
     * Main request status of the event; it drives the status colour, the rule dialog label and
     * button visibility.
     */
    private RequestStatus requestStatus;
    /**
     * The action string returned by AddRuleActivity. It is null until that activity returns OK,
     * and null again after onUserRuleRemove. A value starting with "@@" counts as a permitting
     * rule; any other non-null value counts as a blocking rule.
     */
    private String userRule = null;
    private FilterGroupService filterListManager;
    private DnsFilterService userRulesService;
    private ProtectionService protectionService;
    /**
     * Built once in onCreate; updateButtons decides each time whether it is shown.
     */
    private Snackbar snackbar;

    /**
     * The extra key "event" must match the key onCreate reads; Parceler wraps the event so it can
     * travel in the intent.
     */
    public static void launch(Context context, FilteringLogEvent event) {
        Intent intent = new Intent(context, LogDetailsActivity.class);
        intent.putExtra("event", Parcels.wrap(event));
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_log_details);

        // Services come from the application-wide component holder, and the fields must be
        // assigned before any later step calls them.
        final AppComponents appComponents = AppComponents.getInstance(this);
        protectionService = appComponents.protectionService;
        filterListManager = appComponents.filterGroupService;
        userRulesService = appComponents.dnsFilterService;

        Intent intent = getIntent();
        event = Parcels.unwrap(intent.getParcelableExtra("event"));
        packageName = event.getPackageName();
        requestStatus = event.getMainRequestStatus();

        FilteringLogEventType eventType = event.getEventType();

        // For tunnel events, HTTPS filtering counts as available only if it is enabled and a
        // certificate store exists. For example, enabled with store type NONE gives
        // available=false. If the app is still marked for HTTPS filtering, a clickable warning
        // opens the HTTPS settings.
        if (eventType == FilteringLogEventType.TUNNEL_REQUEST) {
            final CertificateService certificateService = appComponents.certificateService;
            final CertificateStoreType certificateStoreType = certificateService.getCertificateStoreType();
            boolean isHttpsFilteringEnabled = certificateService.isHttpsFilteringEnabled();
            boolean isHttpsFilteringAvailable = isHttpsFilteringEnabled && certificateStoreType != CertificateStoreType.NONE;

            final boolean httpsFilteringSniException = certificateService.isHttpsFilteringEnabledForApp(packageName);
            if (!isHttpsFilteringAvailable && httpsFilteringSniException) {
                View warning = findViewById(R.id.logDetailsHttpsWarning);
                warning.setVisibility(View.VISIBLE);
                warning.setOnClickListener(v -> openHttpsSettings(v));
            }
        }

        // Computed before the app row, the snackbar text and the filter-name lookups, all of which
        // branch on it.
        isDnsEvent = eventType == FilteringLogEventType.DNS_REQUEST;

        // DNS events carry no app row, so the app name, icon and app-settings link are shown only
        // for other event types.
        if (!isDnsEvent) {
            ((TextView) findViewById(R.id.app_name)).setText(AppNameUtils.getAppName(this, packageName));
            findViewById(R.id.app_name_layout).setOnClickListener(this::openAppsManagement);
            AppIconLoader.getInstance(this.getApplicationContext()).loadIcon(packageName, findViewById(R.id.app_icon));
        } else {
            findViewById(R.id.app_name_layout).setVisibility(View.GONE);
        }

        // The snackbar is anchored to the event type view, and its Enable action goes to
        // openSettings. It only appears when updateButtons finds filtering switched off.
        snackbar = SnackbarHelper.createActionSnackbar(findViewById(R.id.event_type), isDnsEvent
                ? R.string.filtering_log_dns_filtering_warning
                : R.string.filtering_log_ad_blocking_warning, R.string.enable, this::openSettings);

        // The URL is kept in a local because the Open button at the end of onCreate reuses it.
        String url = event.getRequestUrl();
        setDetailValue(url, R.id.url_layout);
        setDetailValue(event.getDomain(), R.id.domain_layout);
        setDetailValue(event.getDnsAnswer(), R.id.dns_answer_layout);
        setDetailValue(event.getDnsOriginalAnswer(), R.id.dns_original_answer_layout);
        setDetailValue(event.getUpstream(), R.id.dns_upstream_layout);
        setDetailValue(event.getReferrerUrl(), R.id.source_url_layout);
        setDetailValue(event.getRedirectUrl(), R.id.redirect_url_layout);
        setDetailValue(event.getBlockedUrl(), R.id.blocked_url_layout);

        // Only removed-HTML events show the element. Tapping it opens an editable copy dialog
        // rather than copying directly.
        if (eventType == FilteringLogEventType.REMOVED_HTML) {
            String html = event.getHtmlElement();
            ((FilteringDetailsItem) findViewById(R.id.html_element_layout)).setValue(html);
            findViewById(R.id.html_element_layout)
                .setOnClickListener(v -> showEditDialog(html, v));
        } else {
            findViewById(R.id.html_element_layout).setVisibility(View.GONE);
        }

        // The remote address is shown only for non-DNS events that have one; otherwise the row is
        // hidden.
        InetSocketAddress address = event.getRemoteAddress();
        if (!isDnsEvent && (address != null)) {
            ((FilteringDetailsItem) findViewById(R.id.remote_address_layout)).setValue(AddressFormatter.format(address));
        } else {
            findViewById(R.id.remote_address_layout).setVisibility(View.GONE);
        }

        // Resource types are shown only for web and removed-HTML events. Each enum name is
        // title-cased with underscores removed, so a name like FOO_BAR becomes "Foo Bar" and then
        // "FooBar". The names are joined with ", ".
        if (eventType == FilteringLogEventType.WEB_REQUEST || eventType == FilteringLogEventType.REMOVED_HTML) {
            FilteringDetailsItem resourceTypeLayout = findViewById(R.id.content_type_layout);
            EnumSet<ResourceType> resourceTypes = event.getResourceType();
            List<String> displayResourceTypes = new ArrayList<>(resourceTypes.size());
            for (ResourceType resourceType : resourceTypes) {
                String name = WordUtils.capitalizeFully(resourceType.toString().replace('_', ' '))
                        .replace(" ", "");
                displayResourceTypes.add(name);
            }
            resourceTypeLayout.setValue(StringUtils.join(displayResourceTypes, ", "));
        } else {
            findViewById(R.id.content_type_layout).setVisibility(View.GONE);
        }

        // With no modified cookie, both the original and the modified rows are hidden together.
        FilteringLogEvent.ModifiedCookie modifiedCookie = event.getModifiedCookie();
        if (modifiedCookie != null) {
            ((FilteringDetailsItem) findViewById(R.id.cookie_original_layout)).setValue(modifiedCookie.originalValue);
            ((FilteringDetailsItem) findViewById(R.id.cookie_modified_layout)).setValue(modifiedCookie.modifiedValue);
        } else {
            findViewById(R.id.cookie_original_layout).setVisibility(View.GONE);
            findViewById(R.id.cookie_modified_layout).setVisibility(View.GONE);
        }

        EnumSet<ModifiedContentReason> modifiedContentReasons = event.getModifiedContentReasons();
        EnumSet<ModifiedMetaReason> modifiedMetaReasons = event.getModifiedMetaReasons();

        // Each helper returns null for a null set, an empty set or a set holding only NONE.
        // Content reasons come first, then meta reasons, one per line.
        List<String> contentReasons = getContentModifiedReasons(this, modifiedContentReasons);
        List<String> metaReasons = getMetaModifiedReasons(this, modifiedMetaReasons);

        List<String> reasonsJoin = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(contentReasons)) {
            reasonsJoin.addAll(contentReasons);
        }
        if (CollectionUtils.isNotEmpty(metaReasons)) {
            reasonsJoin.addAll(metaReasons);
        }

        String modifiedReason;

        // This also covers the case where both helpers returned lists that ended up empty because
        // none of the reasons had a label.
        if (reasonsJoin.isEmpty()) {
            modifiedReason = null;
        } else {
            modifiedReason = StringUtils.join(reasonsJoin, "\n");
        }
        if (modifiedReason != null) {
            ((FilteringDetailsItem) findViewById(R.id.modified_reason_layout)).setValue(modifiedReason);
        } else {
            findViewById(R.id.modified_reason_layout).setVisibility(View.GONE);
        }

        // With exactly one rule, its text and filter name go in the fixed rows, and the wrapper is
        // tagged with the filter id for onClick. With several rules the fixed rows are hidden and
        // fillFilterList builds a grouped list instead. With no rules, both fixed rows are hidden.
        NativeFilterRule[] rules = event.getAppliedRules();
        if (ArrayUtils.isNotEmpty(rules)) {
            if (1 == rules.length) {
                ((FilteringDetailsItem) findViewById(R.id.filtering_rule_layout)).setValue(rules[0].ruleText);
                int filterId = rules[0].filterListId;
                // Web events look up the name in the filter group service, and DNS events look it
                // up in the DNS filter service, because the ids come from different lists.
                final String filterName = !isDnsEvent ?
                        filterListManager.getFilterName(filterId)
                        : userRulesService.getFilterName(filterId);

                ((TextView) findViewById(R.id.filter_name)).setText(filterName);
                findViewById(R.id.filter_name_wrapper).setTag(filterId);
                findViewById(R.id.filter_name_wrapper).setOnClickListener(this);
                findViewById(R.id.filter_list_layout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.filtering_rule_layout).setVisibility(View.GONE);
                findViewById(R.id.filter_name_layout).setVisibility(View.GONE);
                fillFilterList();
            }
        } else {
            findViewById(R.id.filtering_rule_layout).setVisibility(View.GONE);
            findViewById(R.id.filter_name_layout).setVisibility(View.GONE);
        }

        // getStealthModeText is only called with a non-empty list, which it requires because it
        // removes the trailing newline.
        FilteringDetailsItem stealthModeLayout = findViewById(R.id.stealth_mode_layout);
        ArrayList<AppliedStealthmodeOptions> stealthModeOptions = event.getAppliedStealthModeOptions();
        if (CollectionUtils.isNotEmpty(stealthModeOptions)) {
            stealthModeLayout.setValue(getStealthModeText(stealthModeOptions));
        } else {
            stealthModeLayout.setVisibility(View.GONE);
        }

        long sessionId = event.getSessionId();
        // Zero or negative session ids are treated as absent.
        if (sessionId > 0) {
            ((FilteringDetailsItem) findViewById(R.id.session_id)).setValue(Long.toString(sessionId));
        } else {
            findViewById(R.id.session_id).setVisibility(View.GONE);
        }

        // The row is shown if either direction moved bytes. The pattern gets the received amount
        // first, then the sent amount, each formatted by UiHelper.
        if (event.getBytesReceived() > 0 || event.getBytesSent() > 0) {
            FilteringDetailsItem sizeLayout = findViewById(R.id.size_layout);
            sizeLayout.setValue(String.format(Locale.getDefault(), getString(R.string.filtering_log_traffic_pattern),
                UiHelper.formatTraffic(this, event.getBytesReceived()),
                UiHelper.formatTraffic(this, event.getBytesSent())));
        } else {
            findViewById(R.id.size_layout).setVisibility(View.GONE);
        }

        // Removed-HTML events have no start time row. For other events the time is formatted to
        // the millisecond, for example 14:03:07.250.
        if (eventType != FilteringLogEventType.REMOVED_HTML) {
            ((FilteringDetailsItem) findViewById(R.id.start_time))
                    .setValue(DateFormatUtils.format(event.getStartTime(), "HH:mm:ss.SSS"));
        } else {
            findViewById(R.id.start_time).setVisibility(View.GONE);
        }

        if (event.getElapsedTime() != 0) {
            ((FilteringDetailsItem) findViewById(R.id.elapsed_time_layout))
                    .setValue(String.format("%d ms", event.getElapsedTime()));
        } else {
            findViewById(R.id.elapsed_time_layout).setVisibility(View.GONE);
        }

        TextView status = findViewById(R.id.status);

        // BLOCKED shows red, either MODIFIED status shows orange and ALLOWED shows green. Any
        // other status shows "processed" in the default text colour.
        if (requestStatus == RequestStatus.BLOCKED) {
            status.setText(R.string.filtering_status_blocked);
            status.setTextColor(getResources().getColor(R.color.red));
        } else if (requestStatus == RequestStatus.MODIFIED_CONTENT || requestStatus == RequestStatus.MODIFIED_META) {
            status.setText(R.string.event_type_modified);
            status.setTextColor(getResources().getColor(R.color.orange));
        } else if (requestStatus == RequestStatus.ALLOWED) {
            status.setText(R.string.filtering_status_whitelisted);
            status.setTextColor(getResources().getColor(R.color.primaryGreen));
        } else {
            status.setText(R.string.filtering_status_processed);
        }

        TextView type = findViewById(R.id.event_type);
        // DNS events append the request type in parentheses. The default branch covers web
        // requests and any other type, and it appends the HTTP method, for example "(GET)".
        switch (event.getEventType()) {
            case DNS_REQUEST:
                type.setText(getString(R.string.event_type_dns) + String.format(" (%s)", event.getDnsRequestType()));
                break;
            case TUNNEL_REQUEST:
                type.setText(getString(R.string.event_type_tunnel));
                break;
            case CONNECTION:
                type.setText(getString(R.string.event_type_connection));
                break;
            case REMOVED_HTML:
                type.setText(getString(R.string.event_type_removed_html));
                break;
            case MODIFIED_COOKIE:
                type.setText(getString(R.string.event_type_modified_cookie));
                break;
            default:
                type.setText(getString(R.string.event_type_web) + String.format(" (%s)", event.getHttpMethod()));
                break;
        }

        // Initialize buttons
        View.OnClickListener unblockListener = this::onUnblockClick;
        // Both buttons share one listener. What a press does depends on the first rule's filter id
        // and on userRule, not on which button was tapped. updateButtons sets which button is
        // visible.
        blockButton = findViewById(R.id.block);
        unblockButton = findViewById(R.id.unblock);

        blockButton.setOnClickListener(unblockListener);
        unblockButton.setOnClickListener(unblockListener);

        // Open is offered only for web GET requests whose URL starts with "http".
        // StringUtils.startsWith returns false for a null URL. Otherwise the Open button and its
        // divider are both hidden.
        if (eventType == FilteringLogEventType.WEB_REQUEST
                && (StringUtils.startsWith(url, "http") || StringUtils.startsWith(url, "https"))
                && StringUtils.equals("GET", event.getHttpMethod())) {
            findViewById(R.id.open).setOnClickListener(v -> openUrl(url, v));
        } else {
            findViewById(R.id.open).setVisibility(View.GONE);
            findViewById(R.id.unblock_divider).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The views already exist here because setContentView ran in onCreate.
        ViewHelper.applyScrollElevation(findViewById(R.id.log_details_scroll), findViewById(R.id.button_layout));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks button visibility each time the screen returns to the foreground, for example
        // after AddRuleActivity or after changing app or DNS settings.
        updateButtons();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result is handled the same way, whatever the request code, and a non-null data
        // intent is expected. Its action string becomes userRule, and the onResume that follows
        // refreshes the buttons with it.
        if (resultCode == RESULT_OK) {
            SnackbarHelper.showLongMessageResource(findViewById(R.id.app_name), R.string.add_rule_message);
            userRule = data.getAction();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (!(tag instanceof Integer)) {
            // All wrappers are tagged with filter id, so if it is not a filter id - skip it
            return;
        }
        // A tag of 0 comes from getFirstFilterId when there are no rules.
        int filterId = (Integer) tag;
        if (filterId == 0) {
            // No filter to open
            return;
        }

        // User-filter ids open the user filter editor whether the event is DNS or not, so this
        // check comes before the DNS branch.
        if (isSpecialFilterId(filterId)) {
            UserFilterActivity.start(this, filterId);
            return;
        }

        if (isDnsEvent) {
            NavigationHelper.launchActivity(this, DnsFilterActivity.class);
            return;
        }

        // Finds the group-service filter whose id matches and opens its category. If no filter
        // matches, nothing happens.
        Filter filter = IterableUtils.find(filterListManager.getFilters(), f -> matchesFilterId(filterId, f));
        if (filter != null) {
            FiltersCategoryActivity.launch(this, filter.getGroup());
        }
    }

    /**
     * Builds one label per applied option with a newline after each, then removes the last
     * newline, so two options give "A\nB". An option with no case adds only a blank line. An empty
     * list would make lastIndexOf return -1 and deleteCharAt throw, so callers must pass a
     * non-empty list.
     */
    private String getStealthModeText(List<AppliedStealthmodeOptions> stealthModeOptions) {
        StringBuilder sb = new StringBuilder();
        for (AppliedStealthmodeOptions type : stealthModeOptions) {
            switch (type) {
                case HIDING_IP:
                    sb.append(getString(R.string.filtering_log_stealth_mode_hide_ip));
                    break;
                case BLOCKING_BROWSER_LOCATION_API:
                    sb.append(getString(R.string.filtering_log_stealth_mode_block_location_api));
                    break;
                case BLOCKING_COOKIES:
                    sb.append(getString(R.string.filtering_log_stealth_mode_block_cookies));
                    break;
                case BLOCKING_THIRD_PARTY_AUTHORIZATION:
                    sb.append(getString(R.string.filtering_log_stealth_mode_block_third_party_authorization));
                    break;
                case BLOCKING_BROWSER_PUSH_API:
                    sb.append(getString(R.string.filtering_log_stealth_mode_block_push_api));
                    break;
                case BLOCKING_WEBRTC:
                    sb.append(getString(R.string.filtering_log_stealth_mode_blocking_webrtc));
                    break;
                case DISABLING_THIRD_PARTY_CACHE:
                    sb.append(getString(R.string.filtering_log_stealth_mode_disable_third_party_cache));
                    break;
                case HIDING_USER_AGENT:
                    sb.append(getString(R.string.filtering_log_stealth_mode_hide_user_agent));
                    break;
                case SENDING_DO_NOT_TRACK_SIGNALS:
                    sb.append(getString(R.string.filtering_log_stealth_mode_add_dnt_header));
                    break;
                case HIDING_REFERRER:
                    sb.append(getString(R.string.filtering_log_stealth_mode_hide_referer));
                    break;
                case REMOVING_XCLIENT_DATA_HEADER:
                    sb.append(getString(R.string.filtering_log_stealth_mode_remove_x_client_header));
                    break;
            }
            sb.append("\n");
        }
        sb.deleteCharAt(sb.lastIndexOf("\n"));

        return sb.toString();
    }

    /**
     * Returns null when there is nothing to show. Otherwise it returns a label for each known
     * reason in EnumSet order, skipping NONE and any unlabelled reason, so the list may be empty.
     */
    private static List<String> getContentModifiedReasons(Context context, EnumSet<ModifiedContentReason> reasons) {
        if (reasons == null || reasons.isEmpty()) {
            return null;
        }
        if (reasons.size() == 1 && reasons.contains(ModifiedContentReason.NONE)) {
            return null;
        }

        List<String> list = new ArrayList<>(reasons.size());

        for (ModifiedContentReason reason : reasons) {
            String s = null;
            switch (reason) {
                case COSMETIC_RULE:
                    s = context.getString(R.string.modify_reason_cosmetic);
                    break;
                case HTML_ELEM_REMOVED:
                    s = context.getString(R.string.modify_reason_html_removed);
                    break;
                case REPLACE_RULE:
                    s = context.getString(R.string.modify_reason_replace);
                    break;
            }
            if (s != null) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * Follows the same rules as getContentModifiedReasons, applied to header and metadata reasons.
     */
    private static List<String> getMetaModifiedReasons(Context context, EnumSet<ModifiedMetaReason> reasons) {
        if (reasons == null || reasons.isEmpty()) {
            return null;
        }
        if (reasons.size() == 1 && reasons.contains(ModifiedMetaReason.NONE)) {
            return null;
        }

        List<String> list = new ArrayList<>(reasons.size());

        for (ModifiedMetaReason reason : reasons) {
            String s = null;
            switch (reason) {
                case CSP_RULE:
                    s = context.getString(R.string.modify_reason_csp);
                    break;
                case COOKIE_RULE:
                    s = context.getString(R.string.modify_reason_cookie);
                    break;
                case STEALTHMODE:
                    s = context.getString(R.string.modify_reason_stealth);
                    break;
                case PARENTAL_CONTROL:
                    s = context.getString(R.string.modify_reason_parental);
                    break;
                case REMOVEHEADER_RULE:
                    s = context.getString(R.string.modify_reason_header);
                    break;
            }
            if (s != null) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * Returns 0 when the applied-rule array is null or empty; otherwise it returns the filter list
     * id of the first rule.
     */
    private int getFirstFilterId() {
        return ArrayUtils.isEmpty(event.getAppliedRules()) ? 0 : event.getAppliedRules()[0].filterListId;
    }

    /**
     * Only null hides the row; an empty string is still shown as an empty value.
     */
    private void setDetailValue(String value, int layoutId) {
        if (value == null) {
            findViewById(layoutId).setVisibility(View.GONE);
            return;
        }
        ((FilteringDetailsItem) findViewById(layoutId)).setValue(value);
    }

    /**
     * The text is put in an editable field, and Copy copies whatever the field holds when pressed,
     * including any edits.
     */
    private void showEditDialog(final String text, final View v) {
        View dialogContent = LayoutInflater.from(this).inflate(R.layout.edit_text_dialog, null);

        final EditText textInput = dialogContent.findViewById(R.id.textView);
        textInput.setText(text);
        DialogFactory.InputDialog.InputBuilder builder = new DialogFactory.InputDialog.InputBuilder(this)
                .setTitle(R.string.html_label);
        builder.contentView = dialogContent;
        builder.setPositiveButtonText(this.getString(R.string.copy), (dialog, which) -> this.onCopyText(textInput, dialog, which))
                .createAndShow();
    }

    /**
     * The EditText itself is passed as the view argument of the clipboard helper.
     */
    private void onCopyText(EditText v, DialogInterface dialog, int which) {
        ClipboardUtils.copyToClipboard(this.getApplicationContext(), v, v.getText());
    }

    private void openAppsManagement(View view) {
        AppsManagementPackageActivity.launch(this, packageName);
    }

    private void openHttpsSettings(View view) {
        HttpsFilteringActivity.launch(this);
    }

    /**
     * The snackbar action goes to the DNS filter screen for DNS events and to the per-app settings
     * for the package otherwise.
     */
    private void openSettings(View view) {
        if (isDnsEvent) {
            NavigationHelper.launchActivity(this, DnsFilterActivity.class);
        }
        else {
            AppsManagementPackageActivity.launch(this, packageName);
        }
    }

    private void openUrl(String url, View view) {
        NavigationHelper.openUrl(this, url);
    }

    /**
     * Lists rules grouped by filter id, with one header per filter followed by its rule rows. For
     * example, two filters with 2 and 1 rules give the header "1" with rules "1-1" and "1-2", then
     * header "2" with one untitled rule, because a single rule leaves ruleIndex at 0.
     */
    private void fillFilterList() {
        final Map<Integer, List<NativeFilterRule>> map = event.getGroupedAppliedRules();
        if (!MapUtils.isNotEmpty(map)) {
            findViewById(R.id.filter_list_layout).setVisibility(View.GONE);
            return;
        }

        // Headers are numbered only when there are two or more filters; a single filter keeps
        // filterIndex 0 and gets no description.
        int filterIndex = (map.size() > 1) ? 1 : 0;
        final LinearLayout filterListLayout = findViewById(R.id.filter_list_layout);
        filterListLayout.setVisibility(View.VISIBLE);

        final LayoutInflater inflater = getLayoutInflater();
        for (final Map.Entry<Integer, List<NativeFilterRule>> entry : map.entrySet()) {
            final View filterItem = inflater.inflate(R.layout.log_details_filter_item, null);

            final int filterId = entry.getKey().intValue();
            // The name comes from the DNS service for DNS events and from the filter group service
            // otherwise, matching the single-rule branch in onCreate.
            final String filterName = isDnsEvent ?
                    userRulesService.getFilterName(filterId)
                    : filterListManager.getFilterName(filterId);
            ((TextView) filterItem.findViewById(R.id.filter_name)).setText(filterName);

            if (filterIndex > 0) {
                final String filterDescription = getString(R.string.log_details_filter_pattern, filterIndex);
                ((TextView) filterItem.findViewById(R.id.filter_name_description)).setText(filterDescription);
            }

            final View filterNameWrapper = filterItem.findViewById(R.id.filter_wrapper);
            // The tag lets onClick open this filter; the header and the single-rule wrapper use
            // the same path.
            filterNameWrapper.setTag(filterId);
            filterNameWrapper.setOnClickListener(this);

            filterListLayout.addView(filterItem);

            List<NativeFilterRule> filteringRules = entry.getValue();
            LayoutInflater filteringInflater = this.getLayoutInflater();
            // Within a filter, rules are numbered from 1 only when it has more than one rule.
            int ruleIndex = (filteringRules.size() > 1) ? 1 : 0;

            for (final NativeFilterRule filteringRule : filteringRules) {
                final View ruleItem = filteringInflater.inflate(R.layout.filtering_log_details_item, null);

                ((TextView) ruleItem.findViewById(R.id.value)).setText(filteringRule.ruleText);

                // With a single filter group, filterIndex stays 0, so rules are titled plain 1, 2,
                // 3. Otherwise the prefix "<filterIndex>-" of their filter is added.
                if (ruleIndex > 0) {
                    String rulePrefix = "";
                    if (filterIndex > 0) {
                        rulePrefix = filterIndex + "-";
                    }
                    rulePrefix += ruleIndex;
                    final String ruleDescription = getString(R.string.filtering_rule_pattern, rulePrefix);
                    ((TextView) ruleItem.findViewById(R.id.title)).setText(ruleDescription);
                    // The counter only advances when numbering is active, so it stays 0 for a
                    // single rule.
                    ruleIndex++;
                }

                ((ImageView) ruleItem.findViewById(R.id.ic_copy)).setImageDrawable(getDrawable(R.drawable.ic_options_cell));
                // The owning filter id is captured so the dialog can tell user-filter rules apart
                // from rules of other filters.
                ruleItem.setOnClickListener((v) -> this.showRuleDialog(filteringRule, filterId, v));
                filterListLayout.addView(ruleItem);
            }
            // Advances once per filter. Without it every header and rule prefix would repeat the
            // same number.
            filterIndex++;
        }
    }

    private void showRuleDialog(NativeFilterRule rule, int filterId, View v) {
        // The label priority is: user-filter rules offer removal; then blocked requests get the
        // unblock label; everything else gets the block label.
        int msg = isSpecialFilterId(filterId)
                ? R.string.remove_rule_button
                : requestStatus == RequestStatus.BLOCKED ? R.string.unblock_button
                : R.string.block_button;
        // The positive button is coloured red and runs the rule action, the neutral button copies
        // the rule, and Cancel closes the dialog.
        DialogFactory.DialogBuilder.AlertDialogBuilder builder = new DialogFactory.DialogBuilder.AlertDialogBuilder(this)
                .setTitle(R.string.filtering_rule_label);
        builder.message = rule.ruleText;
        builder.setPositiveButtonColored(msg, getResources().getColor(R.color.red), (dialog, which) -> onRuleDialogConfirm(filterId, rule, dialog, which));
        builder.setNeutralButton(R.string.copy, (dialog, which) -> copyRule(rule, dialog, which));
        builder.setCancelButton().createAndShow();
    }

    private void onRuleDialogConfirm(int filterId, NativeFilterRule rule, DialogInterface dialog, int which) {
        // Runs the action before dismissing. The action may open another dialog or activity.
        handleRuleAction(filterId, rule);
        dialog.dismiss();
    }

    /**
     * Handles three cases. A rule from a non-user filter with no pending userRule opens
     * AddRuleActivity. A pending userRule asks to remove it from the user filter that matches the
     * event type. Otherwise the rule, which must belong to a user filter, is offered for removal
     * under its own filter id.
     */
    private void handleRuleAction(int filterId, NativeFilterRule rule) {
        if (!isSpecialFilterId(filterId) && userRule == null) {
            AddRuleActivity.start(this, event, rule);
            return;
        }

        if (userRule != null) {
            String warnMsg = userRule;
            // A userRule added from a DNS event lives in the DNS user filter; any other event's
            // rule lives in the general user filter.
            int removeId = event.getEventType() == FilteringLogEventType.DNS_REQUEST ? DnsFilterService.USER_FILTER_ID : FilterGroupService.USER_FILTER_ID;
            showUnblockWarning(warnMsg, removeId);
            return;
        }

        // rule is null when the call comes from onUnblockClick; in that case the first applied
        // rule is used.
        NativeFilterRule ret = rule;
        if (ret == null) {
            ret = event.getAppliedRules()[0];
        }

        showUnblockWarning(ret.ruleText, filterId);
    }

    // -1 is the user filter, -3 is the DNS user filter
    private static boolean isSpecialFilterId(int filterId) {
        return filterId == FilterGroupService.USER_FILTER_ID || filterId == DnsFilterService.USER_FILTER_ID;
    }

    /**
     * Used as the IterableUtils.find predicate in onClick; the Integer is unboxed before
     * comparison.
     */
    private static boolean matchesFilterId(Integer filterId, Filter it) {
        return it.getFilterId() == filterId.intValue();
    }

    private void copyRule(NativeFilterRule rule, DialogInterface dialog, int which) {
        // The block button is passed only as the view argument of the clipboard helper, whether or
        // not it is visible.
        ClipboardUtils.copyToClipboard(getApplicationContext(), blockButton, rule.ruleText);
    }

    private void onUnblockClick(View v) {
        // Both buttons act on the first applied rule's filter id, or on 0 when there are no rules,
        // and pass a null rule.
        int filterId = getFirstFilterId();
        handleRuleAction(filterId, null);
    }

    private void showUnblockWarning(String ruleText, int filterId) {
        DialogFactory.DialogBuilder.AlertDialogBuilder builder = new DialogFactory.DialogBuilder.AlertDialogBuilder(this)
        .setTitle(R.string.warningNotificationTitle)
        .setMessage(R.string.filtering_log_unblock_user_rule_warning);
        // Because the dialog is not cancelable, it can be closed only through Cancel or OK; OK
        // goes on to onUserRuleRemove.
        builder.cancelable = false;
        builder.setCancelButton().setPositiveButton(R.string.ok, (dialog, which) -> onUserRuleRemove(filterId, ruleText, dialog, which)).createAndShow();
    }

    /**
     * Removes the rule from the user filter the id belongs to. Any other id removes nothing, but
     * the message and the restart still happen.
     */
    private void onUserRuleRemove(int filterId, String ruleText, DialogInterface dialog, int which) {
        if (filterId == FilterGroupService.USER_FILTER_ID) {
            filterListManager.removeUserRule(ruleText);
        }
        else if (filterId == DnsFilterService.USER_FILTER_ID) {
            userRulesService.removeUserRule(ruleText);
        }
        SnackbarHelper.showLongMessageResource(findViewById(R.id.app_name), R.string.user_rule_delete);
        // Protection is restarted after the rule list changes. userRule is then cleared, so
        // updateButtons recomputes visibility without it.
        protectionService.restart();
        userRule = null;
        dialog.dismiss();
        updateButtons();
    }

    private void updateButtons() {
        // A pending userRule starting with "@@" counts as permitting, and any other pending rule
        // counts as blocking. For example, status ALLOWED with userRule "||example.org^" gives
        // blocked=true and shows Unblock. With userRule "@@||example.org^", a BLOCKED request
        // shows Block.
        boolean hasBlockingUserRule = userRule != null && !userRule.startsWith("@@");
        boolean hasPermittingUserRule = userRule != null && userRule.startsWith("@@");
        boolean blocked = requestStatus == RequestStatus.BLOCKED
                || requestStatus == RequestStatus.MODIFIED_CONTENT || requestStatus == RequestStatus.MODIFIED_META
                || hasBlockingUserRule;
        boolean filteringIsDisabledForApp = false;
        boolean filteringIsUnavailable = false;
        AppComponents appComponents = AppComponents.getInstance(this);
        // App rules matter only for non-DNS events, and a null AppRules counts as enabled. For DNS
        // events only the global DNS filtering switch is checked.
        if (!isDnsEvent) {
            AppRules appRules = appComponents.ruleService.getAppRules(this, packageName);
            filteringIsDisabledForApp = appRules != null && !appRules.isAdBlocking();
        }
        else {
            filteringIsUnavailable = !appComponents.dnsService.isDnsFilteringEnabled();
        }

        int firstFilterId = getFirstFilterId();
        // This relabels the unblock button when the first rule comes from a user filter; this
        // method does not set the label back otherwise.
        if (isSpecialFilterId(firstFilterId)) {
            unblockButton.setText(R.string.remove_rule_button);
        }

        // When filtering is off for the app or DNS filtering is disabled, both buttons are hidden
        // and the snackbar below is allowed to appear instead.
        if (filteringIsDisabledForApp || filteringIsUnavailable) {
            blockButton.setVisibility(View.GONE);
            unblockButton.setVisibility(View.GONE);
        }
        else if (blocked && !hasPermittingUserRule) {
            blockButton.setVisibility(View.GONE);
            unblockButton.setVisibility(View.VISIBLE);
        }
        else {
            blockButton.setVisibility(View.VISIBLE);
            unblockButton.setVisibility(View.GONE);
        }

        // The snackbar offers to enable filtering only when filtering is off, and under the same
        // condition that hid both buttons.
        SnackbarHelper.showSnackbarIfAllowed(snackbar, filteringIsDisabledForApp || filteringIsUnavailable, null);
    }
}
