/*
 * Sorts every known setting key into one set per value type, once, in a static initializer, and
 * then answers lookups against those sets. Most keys are added by name. Keys from
 * ProtectionStatusProvider.settings are sorted into sets by the runtime class of their value.
 * isKeyRelevant checks all five typed sets, and isKeyOfType checks the one set that matches the
 * requested class. The provider map is read only once, when this class is first initialized, so
 * entries added to it later are never registered.
 */
package com.torlanex.android.model.settings;

import com.torlanex.android.service.ProtectionStatusProvider;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains
 * all setting keys and it's types.
 * <p/>
 * IMPORTANT! If you define new setting, you have to
 * register it in one of these sets:
 * booleanKeys, stringKeys, integerKeys, longKeys or setKeys.
 */
public class SettingKeys {
    private final static Logger logger = LoggerFactory.getLogger(SettingKeys.class);

    public final static Set<String> booleanKeys = new HashSet<String>();
    public final static Set<String> stringKeys = new HashSet<String>();
    public final static Set<String> integerKeys = new HashSet<String>();
    public final static Set<String> longKeys = new HashSet<String>();
    public final static Set<String> setKeys = new HashSet<String>();

    /**
     * Special keys are kept out of the five typed sets, so isKeyRelevant and isKeyOfType both
     * return false for them.
     */
    public final static Set<String> specialKeys = new HashSet<String>();

    /**
     * Each of the four premium keys is also in a typed set: the license key and the CA key are in
     * stringKeys, and the premium and trial flags are in booleanKeys.
     */
    final static Set<String> premiumKeys = new HashSet<String>();

    static
    {
        // These special keys are not registered in the typed key sets
        specialKeys.add("key_outbound_proxy_list");
        specialKeys.add("key_custom_dns_servers_list");
        specialKeys.add("key_dns_server_info");
        specialKeys.add("key_apps_management_sort_order");

        specialKeys.add("filter_list");
        specialKeys.add("dns_filter_list");
        specialKeys.add("filter_group");

        specialKeys.add("integration_enabled");

        booleanKeys.add("stealth_mode_disable_authorization_third_party_requests");
        booleanKeys.add("stealth_mode_self_destructing_third_party_cookie");
        booleanKeys.add("stealth_mode_self_destructing_first_party_cookie");
        booleanKeys.add("stealth_mode_disable_cache_third_party_request");
        booleanKeys.add("stealth_mode_remove_x_client_data_header");
        booleanKeys.add("stealth_mode_strip_tracking_parameters");
        booleanKeys.add("key_outbound_proxy_notification_low");
        booleanKeys.add("stealth_mode_do_not_track_header");
        booleanKeys.add("key_outbound_proxy_notification");
        booleanKeys.add("phishing_malware_filter_enabled");
        booleanKeys.add("help_browsing_security_enabled");
        booleanKeys.add("stealth_mode_hide_search_query");
        booleanKeys.add("stealth_mode_hide_ip_address");
        booleanKeys.add("stealth_mode_hide_user_agent");
        booleanKeys.add("key_dns_user_filter_enabled");
        booleanKeys.add("stealth_mode_block_location");
        booleanKeys.add("stealth_mode_block_web_rtc");
        booleanKeys.add("application_trial_license");
        booleanKeys.add("key_outbound_proxy_enable");
        booleanKeys.add("stealth_mode_hide_referer");
        booleanKeys.add("enable_automatic_updates");
        booleanKeys.add("automation_toast_enabled");
        booleanKeys.add("key_user_filter_enabled");
        booleanKeys.add("stealth_mode_block_push");
        booleanKeys.add("key_dns_server_enabled");
        booleanKeys.add("key_whitelist_enabled");
        booleanKeys.add("stealth_mode_enabled");
        booleanKeys.add("key_firewall_enabled");
        booleanKeys.add("application_premium");
        booleanKeys.add("filter_apps_traffic");
        booleanKeys.add("key_https_filter_ev");
        booleanKeys.add("automation_enabled");
        booleanKeys.add("extensions_enabled");
        booleanKeys.add("update_over_wifi");
        booleanKeys.add("proxy_setup_mode");
        booleanKeys.add("key_dns_blocking");
        booleanKeys.add("color_blind_mode");
        booleanKeys.add("proxy_mode");
        booleanKeys.add("autostart");
        booleanKeys.add("key_filtering_log_enabled");
        booleanKeys.add("show_release_notes");

        stringKeys.add("application_premium_license_key");
        stringKeys.add("stealth_mode_tracking_parameters_list");
        stringKeys.add("key_user_ssl_white_list_diff");
        stringKeys.add("key_user_ssl_black_list");
        stringKeys.add("stealth_mode_user_agent");
        stringKeys.add("stealth_mode_ip_address");
        stringKeys.add("dns_user_rules_string");
        stringKeys.add("key_last_import_rule");
        stringKeys.add("stealth_mode_referer");
        stringKeys.add("user_rules_string");
        stringKeys.add("automation_password");
        stringKeys.add("whitelist_string");
        stringKeys.add("key_https_ca_key");
        stringKeys.add("app_language");

        integerKeys.add("stealth_mode_third_party_cookie_value");
        integerKeys.add("stealth_mode_first_party_cookie_value");
        integerKeys.add("stealth_mode_protection_level");
        integerKeys.add("key_https_filtering_mode");
        integerKeys.add("key_auto_update_period");
        integerKeys.add("key_watchdog_interval");
        integerKeys.add("key_update_channel");
        integerKeys.add("filtering_quality");
        integerKeys.add("key_widget_alpha");
        integerKeys.add("stats_interval");
        integerKeys.add("stats_network_type");
        integerKeys.add("proxy_port");
        integerKeys.add("log_level");
        integerKeys.add("key_theme");
        integerKeys.add("key_notification_type");

        // These keys hold Set values, so a caller checking them must pass Set.class to
        // isKeyOfType.
        setKeys.add("disabled_whitelist_rules");
        setKeys.add("dns_disabled_user_rules");
        setKeys.add("disabled_user_rules");

        // Register each provider key in the set matching its value type
        for (Map.Entry<String, Object> setting : ProtectionStatusProvider.settings.entrySet()) {
            // The runtime class of the value picks the set. A null value, or a value of any other
            // class such as Double, fails every instanceof test, so its key is left out of all
            // sets and isKeyRelevant returns false for it.
            Object value = setting.getValue();
            String key = setting.getKey();
            if (value instanceof String) {
                stringKeys.add(key);
            } else if (value instanceof Long) {
                longKeys.add(key);
            } else if (value instanceof Integer) {
                integerKeys.add(key);
            } else if (value instanceof Boolean) {
                booleanKeys.add(key);
            } else if (value instanceof Set) {
                setKeys.add(key);
            }
        }

        premiumKeys.add("key_https_ca_key");
        premiumKeys.add("application_premium");
        premiumKeys.add("application_premium_license_key");
        premiumKeys.add("application_trial_license");
    }

    /**
     * Check that key is registered in the scheme.
     *
     * @param key Key
     * @return Returns true, if key is registered in the scheme.
     */
    public static boolean isKeyRelevant(String key) {
        // The checks stop at the first set that holds the key. A key found in none of them is
        // logged at debug level and is not treated as an error.
        boolean result = booleanKeys.contains(key) || stringKeys.contains(key) || integerKeys.contains(key) || longKeys.contains(key) || setKeys.contains(key);

        if (!result) {
            logger.debug("Value with key {} is not relevant for current scheme", key);
        }

        return result;
    }

    /**
     * Check that key is registered in one of key sets with specified type.
     *
     * @param key  Key
     * @param type Value type
     * @return Returns true, if key is registered in properly set.
     */
    public static boolean isKeyOfType(String key, Class type) {
        // Classes are compared by identity, so only the exact wrapper classes match. For example,
        // isKeyOfType("proxy_port", Integer.class) is true, but int.class is false. Likewise
        // HashSet.class does not match and Set.class does.
        if (type == Boolean.class) {
            return booleanKeys.contains(key);
        } else if (type == Integer.class) {
            return integerKeys.contains(key);
        } else if (type == String.class) {
            return stringKeys.contains(key);
        } else if (type == Long.class) {
            return longKeys.contains(key);
        } else if (type == Set.class) {
            return setKeys.contains(key);
        }

        // Any other type, including null, returns false without checking any set.
        return false;
    }
}
