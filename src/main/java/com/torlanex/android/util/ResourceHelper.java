package com.torlanex.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.torlanex.android.api.dto.FiltersI18n;
import com.torlanex.android.api.dto.FiltersMeta;
import com.torlanex.kit.json.JsonHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

/**
 * Finds the app's resources by name, and reads the bundled preset content filters metadata and
 * its translations (assets/filters).
 */
public final class ResourceHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceHelper.class);

    static final String FILTERS_META = "filters/filters.json";
    static final String FILTERS_I18N = "filters/filters_i18n.json";

    private ResourceHelper() {
    }

    /**
     * @param name name of a drawable resource of the app, e.g. "ic_dns_feature_encrypted"
     * @return the drawable, or null when the app has none of that name
     */
    @Nullable
    public static Drawable getDrawable(Context context, @Nullable String name) {
        int id = name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) {
            LOG.debug("No drawable named {}", name);
            return null;
        }
        return ContextCompat.getDrawable(context, id);
    }

    /**
     * @return the bundled preset filters and tags; empty when the asset cannot be read
     */
    public static FiltersMeta loadFiltersMeta(Context context) {
        FiltersMeta meta = JsonHelper.fromJson(readAsset(context, FILTERS_META), FiltersMeta.class);
        return meta == null ? new FiltersMeta() : meta;
    }

    /**
     * @return the translations of the bundled preset filters and tags; empty when the asset
     * cannot be read
     */
    public static FiltersI18n loadFiltersI18n(Context context) {
        FiltersI18n i18n = JsonHelper.fromJson(readAsset(context, FILTERS_I18N), FiltersI18n.class);
        return i18n == null ? new FiltersI18n() : i18n;
    }

    @Nullable
    private static String readAsset(Context context, String path) {
        try {
            return AssetUtils.readAssetFile(context, path);
        } catch (IOException e) {
            LOG.error("Cannot read the asset {}", path, e);
            return null;
        }
    }
}
