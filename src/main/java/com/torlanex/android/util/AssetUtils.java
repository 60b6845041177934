package com.torlanex.android.util;

import android.content.Context;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads files bundled in the app's assets.
 */
public final class AssetUtils {

    private AssetUtils() {
    }

    /**
     * @return the UTF-8 text of the asset at the path
     * @throws IOException when there is no such asset or it cannot be read
     */
    public static String readAssetFile(Context context, String assetPath) throws IOException {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
