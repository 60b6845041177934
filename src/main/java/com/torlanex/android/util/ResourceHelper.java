package com.torlanex.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the app's resources by name.
 */
public final class ResourceHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceHelper.class);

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
}
