package com.torlanex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torlanex.android.R;

/**
 * Tells the user which features need premium and where to get it. It only informs: premium is
 * granted by a licence (LicenseActivity), never here.
 */
public class PremiumPromoActivity extends ThemedActivity {

    /**
     * Opens the screen; from a context that is not an activity it starts a new task.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, PremiumPromoActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_promo);
    }
}
