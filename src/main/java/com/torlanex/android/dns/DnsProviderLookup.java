package com.torlanex.android.dns;

import android.content.Context;

import androidx.annotation.Nullable;

import com.torlanex.android.model.dns.DnsProvider;
import com.torlanex.android.model.dns.DnsServer;
import com.torlanex.android.model.dns.DnsServerType;
import com.torlanex.android.model.dns.FeatureInfo;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The DNS provider catalogue (assets/dns_providers.json): the providers, their servers and the
 * features those servers have, with names and descriptions in the requested language where the
 * catalogue has them.
 */
public class DnsProviderLookup {

    private static final Logger LOG = LoggerFactory.getLogger(DnsProviderLookup.class);

    static final String CATALOGUE = "dns_providers.json";

    /**
     * The providers in catalogue order; the system default (no servers) comes first.
     */
    public final List<DnsProvider> providers = new ArrayList<>();

    private final Map<String, FeatureInfo> features = new LinkedHashMap<>();

    /**
     * Reads the catalogue in the given language; every provider has its first server picked.
     *
     * @param language language code as {@link com.torlanex.android.helpers.LocaleUtils#normalize} gives it
     */
    public DnsProviderLookup(Context context, String language) {
        this(context, language, 0);
    }

    /**
     * Reads the catalogue in English; every provider has the server of the given index picked
     * (its first server when it has fewer).
     */
    public DnsProviderLookup(Context context, int recommendedServerIndex) {
        this(context, null, recommendedServerIndex);
    }

    private DnsProviderLookup(Context context, @Nullable String language, int recommendedServerIndex) {
        try (InputStream in = context.getAssets().open(CATALOGUE)) {
            JSONObject catalogue = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            JSONObject featureObjects = catalogue.getJSONObject("features");
            for (String key : iterable(featureObjects.keys())) {
                JSONObject feature = featureObjects.getJSONObject(key);
                features.put(key, new FeatureInfo(localized(feature, "name", language), localized(feature, "description", language), feature.getString("logo")));
            }
            JSONArray providerArray = catalogue.getJSONArray("providers");
            for (int i = 0; i < providerArray.length(); i++) {
                providers.add(readProvider(providerArray.getJSONObject(i), language, recommendedServerIndex));
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // A broken catalogue leaves only what was read before the fault
            LOG.error("Cannot read the DNS provider catalogue", e);
        }
    }

    private static DnsProvider readProvider(JSONObject json, @Nullable String language, int recommendedServerIndex) throws JSONException {
        int providerId = json.getInt("id");
        List<DnsServer> servers = new ArrayList<>();
        JSONArray serverArray = json.getJSONArray("servers");
        for (int i = 0; i < serverArray.length(); i++) {
            JSONObject s = serverArray.getJSONObject(i);
            DnsServer server = new DnsServer(toList(s.getJSONArray("upstreams")), s.getString("name"), s.getInt("id"), providerId, DnsServerType.valueOf(s.getString("type")));
            server.setFeatures(toList(s.optJSONArray("features")));
            servers.add(server);
        }
        DnsServer selected = servers.isEmpty() ? null : servers.get(recommendedServerIndex >= 0 && recommendedServerIndex < servers.size() ? recommendedServerIndex : 0);
        return new DnsProvider(providerId, localized(json, "name", language), localized(json, "description", language), servers, selected);
    }

    /**
     * The value of the key in the entry's "i18n" section for the language ("pt_BR", then "pt"),
     * else the entry's own value.
     */
    private static String localized(JSONObject json, String key, @Nullable String language) throws JSONException {
        JSONObject i18n = json.optJSONObject("i18n");
        if (i18n != null && language != null) {
            for (String code : new String[]{language, language.split("_")[0]}) {
                JSONObject translation = i18n.optJSONObject(code);
                if (translation != null && translation.has(key)) {
                    return translation.getString(key);
                }
            }
        }
        return json.getString(key);
    }

    private static List<String> toList(@Nullable JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static <T> Iterable<T> iterable(java.util.Iterator<T> iterator) {
        return () -> iterator;
    }

    /**
     * @return the provider with the id, or null when the catalogue has none
     */
    @Nullable
    public DnsProvider getProvider(int providerId) {
        for (DnsProvider provider : providers) {
            if (provider.getProviderId() == providerId) {
                return provider;
            }
        }
        return null;
    }

    /**
     * @return the features of the server, in the server's order; unknown feature ids are skipped
     */
    public List<FeatureInfo> getFeatures(@Nullable DnsServer server) {
        if (server == null || server.getFeatures() == null) {
            return Collections.emptyList();
        }
        List<FeatureInfo> result = new ArrayList<>();
        for (String id : server.getFeatures()) {
            FeatureInfo feature = features.get(id);
            if (feature != null) {
                result.add(feature);
            }
        }
        return result;
    }
}
