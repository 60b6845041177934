package com.torlanex.android.apps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.torlanex.commons.concurrent.ThreadManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the icons of apps off the UI thread and keeps the recent ones in memory.
 */
public final class AppIconLoader {

    private static final Logger logger = LoggerFactory.getLogger(AppIconLoader.class);

    private static volatile AppIconLoader instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Drawable> cache = new LruCache<>(64);

    private AppIconLoader(Context context) {
        this.context = context;
    }

    public static AppIconLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (AppIconLoader.class) {
                if (instance == null) {
                    instance = new AppIconLoader(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Shows the icon of the package in the view: at once when cached, otherwise when loaded. An
     * unknown package gets the system's default app icon.
     */
    public void loadIcon(String packageName, ImageView imageView) {
        Drawable cached = cache.get(packageName);
        if (cached != null) {
            imageView.setImageDrawable(cached);
            return;
        }
        imageView.setTag(packageName);
        ThreadManager.execute(() -> {
            PackageManager packageManager = context.getPackageManager();
            Drawable icon;
            try {
                icon = packageManager.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                logger.debug("No icon of {}", packageName);
                icon = packageManager.getDefaultActivityIcon();
            }
            cache.put(packageName, icon);
            Drawable loaded = icon;
            handler.post(() -> {
                // The view may show another package by now.
                if (packageName.equals(imageView.getTag())) {
                    imageView.setImageDrawable(loaded);
                }
            });
        });
    }
}
