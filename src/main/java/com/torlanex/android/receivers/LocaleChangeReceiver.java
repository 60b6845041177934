package com.torlanex.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlanex.android.AppComponents;
import com.torlanex.android.helpers.LocaleUtils;

/**
 * Keeps the language the user chose in the app when the system language changes.
 */
public class LocaleChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocaleUtils.updateLanguage(context.getApplicationContext(),
                AppComponents.getInstance(context).preferencesService.getLanguage());
    }
}
