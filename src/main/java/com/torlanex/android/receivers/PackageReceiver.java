package com.torlanex.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlanex.android.AppComponents;
import com.torlanex.android.filtering.commons.PackageUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes the list of installed packages when an app is installed, replaced or removed, and
 * applies the per-app rules to it.
 */
public class PackageReceiver extends BroadcastReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(PackageReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() == null || Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())
                && context.getPackageName().equals(intent.getData().getSchemeSpecificPart())) {
            return;
        }
        LOG.info("Package {}: {}", intent.getAction(), intent.getData().getSchemeSpecificPart());
        PackageUtils.refreshInstalledPackages(context);
        AppComponents.getInstance(context).protectionService.applySettings();
    }
}
