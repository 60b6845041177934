/*
 * Turns one filtering-log event into a user rule. onCreate unpacks the event and an optional
 * starting rule passed in by start, then sets flags that classify the event as network,
 * connection, modified-content, removeparam or DNS. It builds up to four candidate patterns into
 * radio buttons and shows or hides the option checkboxes. Each change of pattern or option calls
 * updateRuleText, which rebuilds the text field from the selected pattern plus the checked
 * options. saveRule writes that text into the DNS or regular user filter, applies it, restarts
 * protection if it is running and hands the rule back to the caller.
 */
package com.torlanex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.apps.AppNameUtils;
import com.torlanex.android.filtering.api.FilteringPackageUtils;
import com.torlanex.android.filtering.events.FilteringLogEvent;
import com.torlanex.android.filtering.events.FilteringLogEventType;
import com.torlanex.android.service.UserFilterService;
import com.torlanex.android.ui.other.EditableItem;
import com.torlanex.android.ui.utils.ViewHelper;
import com.torlanex.commons.text.TextUtils2;
import com.torlanex.commons.net.AddressFormatter;
import com.torlanex.commons.net.UrlUtils;
import com.torlanex.corelibs.proxy.RequestStatus;
import com.torlanex.filter.NativeFilterRule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.parceler.Parcels;

public class AddRuleActivity extends SimpleBaseActivity {
    private static final String ARG_EVENT = "ARG_EVENT";
    private static final String ARG_RULE = "ARG_RULE";
    private static final String WHITELIST_RULE_PREFIX = "@@";
    private static final String NETWORK_RULE_SUFFIX = "$network";
    private static final String REMOVE_PARAM_MASK = "$removeparam";
    private static final String REMOVE_PARAM_REGEX_RULE_PREFIX = "/^(";
    private static final String REMOVE_PARAM_REGEX_RULE_SUFFIX = ")=/";

    /**
     * There are four pattern slots. The domain-mask loop uses only length - 1 of them, so one slot
     * always remains for the full pattern.
     */
    private static int[] patternButtonIds = {R.id.pattern_1, R.id.pattern_2, R.id.pattern_3, R.id.pattern_4};

    private FilteringLogEvent event;
    private boolean isModifiedRule;
    private String initialRule;

    private boolean isDnsRequest;

    private boolean isConnectionEvent;
    private boolean isNetworkRule;
    private boolean hasRemoveParamRule;

    private RadioGroup patternGroup;
    private CheckBox allDomainsCheckBox;
    private CheckBox thirdPartyCheckBox;
    private CheckBox appCheckBox;
    private CheckBox importantCheckBox;
    private EditableItem ruleTextField;

    private String buildRuleText(FilteringLogEvent event) {
        if (isNetworkRule) {
            return WHITELIST_RULE_PREFIX + String.format(Locale.US, "%s" + NETWORK_RULE_SUFFIX, AddressFormatter.format(event.getRemoteAddress()));
        }
        if (isConnectionEvent) {
            return String.format(Locale.US, "%s" + NETWORK_RULE_SUFFIX, AddressFormatter.format(event.getRemoteAddress()));
        }
        RequestStatus mainRequestStatus = event.getMainRequestStatus();
        FilteringLogEventType eventType = event.getEventType();

        if (isModifiedRule) {
            NativeFilterRule[] appliedRules = event.getAppliedRules();
            // A starting rule passed in through start takes priority over the event's applied
            // rules. Otherwise the first applied rule containing "$$" is used.
            if (this.initialRule != null) {
                return buildModifiedRule(event.getDomain(), this.initialRule);
            }
            for (NativeFilterRule rule : appliedRules) {
                if (StringUtils.contains(rule.ruleText, "$$")) {
                    return buildModifiedRule(event.getDomain(), rule.ruleText);
                }
            }
        }

        String domain;
        if (eventType == FilteringLogEventType.WEB_REQUEST) {
            domain = StringUtils.substringAfter(event.getRequestUrl(), "://");
        } else if (eventType == FilteringLogEventType.REMOVED_HTML) {
            domain = StringUtils.substringAfter(event.getBlockedUrl(), "://");
        } else {
            domain = event.getDomain();
        }

        return buildDomainRule(domain, mainRequestStatus);
    }

    /**
     * Blocked or modified requests get an "@@" exception prefix, so the new rule undoes what
     * happened. Any other status yields a plain "||domain" rule.
     */
    private static String buildDomainRule(String domain, RequestStatus mainRequestStatus) {
        if (mainRequestStatus == RequestStatus.BLOCKED || mainRequestStatus == RequestStatus.MODIFIED_CONTENT || mainRequestStatus == RequestStatus.MODIFIED_META) {
            return WHITELIST_RULE_PREFIX + "||" + domain;
        } else {
            return "||" + domain;
        }
    }

    /**
     * Example: domain "a.com" with rule "b.com$$div.x" gives "a.com$@$div.x". With a null domain,
     * only the "$$" inside the rule is replaced, giving "b.com$@$div.x".
     */
    private static String buildModifiedRule(String domain, String rule) {
        if (domain != null) {
            return domain + "$@$" + StringUtils.substringAfter(rule, "$$");
        }
        return StringUtils.replace(rule, "$$", "$@$");
    }

    /**
     * Returns the subset of requestParams that the rule removes, or null when the rule names none.
     * The regex form is checked before the "=" form because "$removeparam=/^(a|b)=/" also contains
     * "$removeparam=". Example: regex "/^(utm|ref)=/" with request params {utm, id} yields {utm}.
     */
    private Set<String> filterRemovedParams(String rule, Set<String> requestParams) {
        // A bare "$removeparam" rule strips every parameter, so the full set comes back unchanged.
        if (StringUtils.endsWith(rule, REMOVE_PARAM_MASK)) {
            return requestParams;
        } else if (StringUtils.contains(rule, REMOVE_PARAM_REGEX_RULE_PREFIX) && StringUtils.contains(rule, REMOVE_PARAM_REGEX_RULE_SUFFIX)) {
            String removedParamsString = StringUtils.substringBetween(rule, REMOVE_PARAM_REGEX_RULE_PREFIX, REMOVE_PARAM_REGEX_RULE_SUFFIX);
            if (StringUtils.isEmpty(removedParamsString)) {
                return null;
            }
            final List<String> removedParams = TextUtils2.split(removedParamsString, "|", true);
            return new HashSet<String>() {{
                addAll(CollectionUtils.intersection(requestParams, removedParams));
            }};
        } else if (StringUtils.contains(rule, REMOVE_PARAM_MASK + "=")) {
            return new HashSet<String>() {{
                add(StringUtils.substringAfter(rule, REMOVE_PARAM_MASK + "="));
            }};
        }
        return null;
    }

    private void updateRuleText() {
        final RadioButton checkedRadioButton = findViewById(patternGroup.getCheckedRadioButtonId());
        final String domain = checkedRadioButton.getText().toString();

        String options = "";

        // Leaving all-domains unchecked restricts the rule to the referrer's domain, if one can be
        // extracted from the referrer URL.
        if (!allDomainsCheckBox.isChecked()) {
            String referrerDomain = UrlUtils.extractDomain(event.getReferrerUrl());
            if (StringUtils.isNotBlank(referrerDomain)) {
                options += !StringUtils.isEmpty(options) ? "," : "";
                options += "domain=" + referrerDomain;
            }
        }

        if (thirdPartyCheckBox.isChecked()) {
            options += !StringUtils.isEmpty(options) ? "," : "";
            options += "third-party";
        }

        if (appCheckBox.isChecked()) {
            options += !StringUtils.isEmpty(options) ? "," : "";
            options += "app=" + event.getPackageName();
        }

        if (importantCheckBox.isChecked()) {
            options += !StringUtils.isEmpty(options) ? "," : "";
            options += "important";
        }

        String rule = domain;
        if (!StringUtils.isEmpty(options)) {
            rule += !StringUtils.contains(domain, "$") ? "$" : ",";
            rule += options;
        }

        ruleTextField.setText(rule);
    }

    /**
     * The event travels through Parceler. The rule text is attached only when a starting rule
     * exists, and the activity starts for a result with request code 1.
     */
    public static void start(Activity activity, FilteringLogEvent event, NativeFilterRule initialRule) {
        Intent intent = new Intent(activity, AddRuleActivity.class);
        intent.putExtra(ARG_EVENT, Parcels.wrap(event));
        if (initialRule != null) {
            intent.putExtra(ARG_RULE, initialRule.ruleText);
        }
        activity.startActivityForResult(intent, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_add_rule);

        Intent intent = getIntent();
        // Without an event there is nothing to build, so the screen closes right after inflating
        // its layout.
        if (intent == null || !intent.hasExtra(ARG_EVENT)) {
            onBackPressed();
            return;
        }

        event = Parcels.unwrap(intent.getParcelableExtra(ARG_EVENT));
        initialRule = intent.getStringExtra(ARG_RULE);

        RequestStatus mainRequestStatus = event.getMainRequestStatus();
        FilteringLogEventType eventType = event.getEventType();
        // When content was modified, no URL was blocked and no starting rule was given, the
        // applied rules decide. Otherwise the starting rule alone decides, and a null rule gives
        // false.
        isModifiedRule = mainRequestStatus == RequestStatus.MODIFIED_CONTENT && event.getBlockedUrl() == null && initialRule == null ?
                event.appliedRulesContain("$$") :
                StringUtils.contains(initialRule, "$$");

        // This needs applied rules and a non-blank request URL. After that, a starting rule with
        // "$removeparam=" is enough. Otherwise the flag follows whether the applied rules mention
        // "$removeparam", except that with no starting rule and a first applied rule whose
        // filterListId is 17, it is set to true.
        hasRemoveParamRule = !ArrayUtils.isEmpty(event.getAppliedRules()) && !StringUtils.isBlank(event.getRequestUrl()) &&
                (StringUtils.contains(initialRule, REMOVE_PARAM_MASK + "=") || ((initialRule != null || event.getAppliedRules()[0].filterListId != 17) ?
                        event.appliedRulesContain(REMOVE_PARAM_MASK) :
                        true));

        boolean isBlockedEvent = mainRequestStatus == RequestStatus.BLOCKED;

        isDnsRequest = event.getEventType() == FilteringLogEventType.DNS_REQUEST;
        isNetworkRule = isBlockedEvent && initialRule == null ?
                event.appliedRulesContain(NETWORK_RULE_SUFFIX) :
                StringUtils.contains(initialRule, NETWORK_RULE_SUFFIX);
        isConnectionEvent = !isBlockedEvent && eventType == FilteringLogEventType.CONNECTION;

        ((RadioButton) findViewById(R.id.pattern_1)).setChecked(true);

        ruleTextField = findViewById(R.id.rule_text);
        // This initial text is overwritten by the updateRuleText call at the end of onCreate.
        ruleTextField.setText(buildRuleText(event));

        List<String> patterns;

        // For removeparam events, the first pattern removes every parameter and each next one
        // drops the last name from the joined list. Example with names joined as "a|b|c":
        // "$removeparam", "$removeparam=/^(a|b|c)=/", "$removeparam=/^(a|b)=/", "$removeparam=a".
        // HashSet order decides which names come first.
        if (hasRemoveParamRule) {
            String ruleStart = (event.getMainRequestStatus() == RequestStatus.BLOCKED ? WHITELIST_RULE_PREFIX + "||" : "||") + event.getDomain() + "^";
            Set<String> removeParams = collectQueryParams();
            // With no matching parameters, patterns stays null and the ordinary pattern building
            // below runs instead.
            if (CollectionUtils.isEmpty(removeParams)) {
                patterns = null;
            } else {
                patterns = new ArrayList<>();
                patterns.add(ruleStart + REMOVE_PARAM_MASK);
                String removeParamsRule = StringUtils.join(removeParams, "|");
                for (int i = 0; i < removeParams.size(); i++) {
                    if (StringUtils.contains(removeParamsRule, "|")) {
                        patterns.add(ruleStart + REMOVE_PARAM_MASK + "=" + REMOVE_PARAM_REGEX_RULE_PREFIX +
                                removeParamsRule + REMOVE_PARAM_REGEX_RULE_SUFFIX);
                    } else {
                        patterns.add(ruleStart + REMOVE_PARAM_MASK + "=" + removeParamsRule);
                    }
                    removeParamsRule = StringUtils.substringBeforeLast(removeParamsRule, "|");
                }
            }
        } else {
            patterns = null;
        }

        if (patterns == null) {
            String domain = buildRuleText(event);

            patterns = new ArrayList<>(4);

            if (isConnectionEvent || isNetworkRule) {
                if (StringUtils.lastIndexOf(domain, ":") > 0) {
                    patterns.add(StringUtils.substringBeforeLast(domain, ":") + NETWORK_RULE_SUFFIX);
                }
                patterns.add(domain);
            } else if (isModifiedRule) {
                patterns.add(domain);
            } else {
                // Build domain masks
                boolean usedRelativeMask = false;
                // Each '/' found adds a prefix ending in "^", with at most three prefixes. Example
                // for "||a.com/b/c": "||a.com^", "||a.com/b^", then the full "||a.com/b/c" is
                // added unchanged because a relative mask was used.
                int pos = 0;
                for (int i = 0; i < patternButtonIds.length - 1; i++) {
                    int nextPos = domain.indexOf('/', pos);
                    if (nextPos <= pos) {
                        break;
                    }
                    patterns.add(domain.substring(0, nextPos) + "^");
                    pos = nextPos + 1;
                    usedRelativeMask = true;

                    if (patterns.size() > 2) {
                        break;
                    }
                }
                // A domain with no '/' at all gets only "domain^". A domain ending in '/' gets no
                // extra full entry once prefixes exist.
                if (!StringUtils.endsWith(domain, "/") || patterns.size() <= 0) {
                    if (usedRelativeMask) {
                        patterns.add(domain);
                    } else {
                        patterns.add(domain + "^");
                    }
                }
            }
        }

        RadioButton checkedPatternButton = null;
        // Patterns beyond four are never shown, and unused buttons are hidden. The last filled
        // button stays checked, so the most specific pattern is preselected.
        for (int i = 0; i < patternButtonIds.length; i++) {
            RadioButton patternButton = findViewById(patternButtonIds[i]);
            if (i < patterns.size()) {
                patternButton.setText(patterns.get(i));
                checkedPatternButton = patternButton;
            } else {
                patternButton.setVisibility(View.GONE);
            }
        }

        if (checkedPatternButton != null) {
            checkedPatternButton.setChecked(true);
        }

        // The listener is attached only after the buttons are set up, so the checks above do not
        // call updateRuleText before the checkboxes are looked up.
        patternGroup = findViewById(R.id.radio_group);
        patternGroup.setOnCheckedChangeListener(this::onPatternChanged);

        boolean blockingEvent = mainRequestStatus == RequestStatus.BLOCKED || mainRequestStatus == RequestStatus.MODIFIED_CONTENT || mainRequestStatus == RequestStatus.MODIFIED_META;
        Button addButton = findViewById(R.id.add_rule);
        // Exception rules for blocked or modified events get green text, and rules for other
        // events get red.
        addButton.setTextColor(getResources().getColor(blockingEvent ? R.color.primaryGreen : R.color.red));
        addButton.setOnClickListener(this::saveRule);

        allDomainsCheckBox = findViewById(R.id.pattern_all_domains);
        allDomainsCheckBox.setOnClickListener(v -> onOptionChanged(v));
        allDomainsCheckBox.setVisibility(StringUtils.isNotBlank(event.getReferrerUrl()) && !hasRemoveParamRule ? View.VISIBLE : View.GONE);
        findViewById(R.id.pattern_all_domains_divider).setVisibility(StringUtils.isNotBlank(event.getReferrerUrl()) ? View.VISIBLE : View.GONE);

        thirdPartyCheckBox = findViewById(R.id.pattern_third_party);
        if (isConnectionEvent || isNetworkRule || isModifiedRule || isDnsRequest) {
            thirdPartyCheckBox.setVisibility(View.GONE);
            findViewById(R.id.pattern_third_party_divider).setVisibility(View.GONE);
        } else {
            thirdPartyCheckBox.setOnClickListener(v -> onOptionChanged(v));
        }

        appCheckBox = findViewById(R.id.pattern_app);
        if (isModifiedRule || isDnsRequest) {
            appCheckBox.setVisibility(View.GONE);
            findViewById(R.id.pattern_app_divider).setVisibility(View.GONE);
        } else {
            appCheckBox.setText(getString(R.string.pattern_app, AppNameUtils.getAppName(this, event.getPackageName())));
            appCheckBox.setOnClickListener(v -> onOptionChanged(v));

            // For an excluded package, the app option starts unchecked and all-domains is
            // explicitly unchecked instead.
            if (!FilteringPackageUtils.isExcludedPackage(event.getPackageName())) {
                appCheckBox.setChecked(true);
            } else {
                allDomainsCheckBox.setChecked(false);
            }
        }

        importantCheckBox = findViewById(R.id.pattern_important);
        // Since && binds tighter than ||, this is true for a block by a rule mentioning
        // "important", or for any allowed request.
        boolean isImportant = mainRequestStatus == RequestStatus.BLOCKED && event.appliedRulesContain("important") || mainRequestStatus == RequestStatus.ALLOWED;
        if (isModifiedRule || isConnectionEvent || isDnsRequest) {
            importantCheckBox.setVisibility(View.GONE);
        } else {
            importantCheckBox.setChecked(isImportant);
            importantCheckBox.setOnClickListener(v -> onOptionChanged(v));
        }

        updateRuleText();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ViewHelper.applyScrollElevation(findViewById(R.id.add_rule_scroll), findViewById(R.id.button_layout));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The text saved is whatever the field holds at tap time. DNS events go to the DNS user
     * filter, and all others go to the regular one.
     */
    @SuppressWarnings("unused") /* system callback */
    private void saveRule(View view) {
        AppComponents appComponents = AppComponents.getInstance(this);
        UserFilterService userFilter;
        if (isDnsRequest) {
            userFilter = appComponents.dnsUserFilter;
        } else {
            userFilter = appComponents.userFilter;
        }
        String rule = ruleTextField.getText().toString();
        userFilter.addRules(rule);
        userFilter.apply(true);
        appComponents.protectionService.restartIfRunning();
        // new Intent(String) sets the rule as the intent action, which is how the caller receives
        // it.
        setResult(RESULT_OK, new Intent(rule));
        finish();
    }

    @SuppressWarnings("unused") /* system callback */
    private void onPatternChanged(RadioGroup group, int checkedId) {
        updateRuleText();
    }

    @SuppressWarnings("unused") /* system callback */
    private void onOptionChanged(View view) {
        updateRuleText();
    }

    private Set<String> collectQueryParams() {
        String queryParamsString = StringUtils.substringAfter(event.getRequestUrl(), "?");
        Set<String> requestParams = new HashSet<>();
        for (String param : TextUtils2.split(queryParamsString, "&")) {
            String key = StringUtils.substringBefore(param, "=");
            if (StringUtils.isNotEmpty(key)) {
                requestParams.add(key);
            }
        }
        if (CollectionUtils.isEmpty(requestParams)) {
            return null;
        }
        if (initialRule != null) {
            return filterRemovedParams(initialRule, requestParams);
        }
        Set<String> removeParams = new HashSet<>();
        for (NativeFilterRule appliedRule : this.event.getAppliedRules()) {
            if (StringUtils.contains(appliedRule.ruleText, REMOVE_PARAM_MASK + "=")) {
                Set<String> thisRemovedParams = filterRemovedParams(appliedRule.ruleText, requestParams);
                if (CollectionUtils.isNotEmpty(thisRemovedParams)) {
                    removeParams.addAll(thisRemovedParams);
                }
            }
        }
        return removeParams;
    }
}
