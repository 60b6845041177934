/*
 * Drives LicenseActivity. One test points ApiClient at the server run by LicenseServerStandIn,
 * sends a key, and waits for the refusal to appear as the key field's error. It then checks the
 * request the server recorded and that the error survives recreation. The other test stores a
 * premium licence that ends soon and checks that opening the screen posts the expiry notification.
 */
package com.torlanex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.api.ApiClient;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.android.ui.other.EditableItem;
import com.torlanex.stubs.LicenseServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

/**
 * The licence screen: the licence state, and a key sent to the licence server (its stand-in,
 * which refuses) with the refusal shown on the key field.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

    @Test
    public void keyGoesToTheServerAndItsRefusalIsShown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // try-with-resources closes the server even when an assertion fails.
        try (LicenseServerStandIn server = new LicenseServerStandIn()) {
            // The base URL is written into ApiClient's preferences before the screen is built, so
            // its request goes to the local server.
            context.getSharedPreferences(ApiClient.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .putString(ApiClient.KEY_BASE_URL, server.getBaseUrl()).commit();
            ActivityController<LicenseActivity> controller = Robolectric.buildActivity(LicenseActivity.class).setup();
            LicenseActivity activity = controller.get();
            // With no licence stored, the status shows the free state.
            assertEquals(activity.getString(R.string.license_status_free),
                    ((TextView) activity.findViewById(R.id.license_status)).getText().toString());

            EditableItem key = activity.findViewById(R.id.license_key);
            Button activate = activity.findViewById(R.id.activate_button);
            // Activate stays disabled for an empty or whitespace-only key and turns on only for
            // real text.
            assertFalse(activate.isEnabled());
            key.setText("   ");
            assertFalse(activate.isEnabled());
            key.setText("ABCD-1234");
            assertTrue(activate.isEnabled());

            activate.performClick();
            String error = activity.getString(R.string.activation_error_message);
            // The request runs off the main thread. The loop polls up to 100 times 50 ms, about 5
            // s, and idles the main looper each time so the posted error can be applied.
            for (int i = 0; i < 100 && key.getTextError() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(error, key.getTextError());
            assertEquals(1, server.getRequests().size());
            // The single request must carry an app_id of hex digits and dashes and the key
            // unchanged; the request text is the failure message.
            assertTrue(server.getRequests().get(0), server.getRequests().get(0).matches("license\\?app_id=[-0-9a-f]+&key=ABCD-1234"));
            // A refused key leaves premium off.
            assertFalse(AppComponents.getInstance(context).premiumService.isPremium());

            // The refusal stays on the field when the screen is recreated.
            controller.recreate();
            EditableItem recreated = controller.get().findViewById(R.id.license_key);
            assertEquals(error, recreated.getTextError());
        }
    }

    @Test
    public void licenceNearItsEndRaisesTheExpiryNotification() {
        Context context = RuntimeEnvironment.getApplication();
        // The licence server's stand-in refuses every key: the test sets the licence itself
        PreferencesService preferences = AppComponents.getInstance(context).preferencesService;
        preferences.setPremium(true);
        // 14 * 24 * 60 * 60 * 1000 = 1,209,600,000 ms, fourteen days ahead; the L suffix makes the
        // whole product a long.
        preferences.setPremiumExpirationDate(new Date(System.currentTimeMillis() + 14L * 24 * 60 * 60 * 1000));
        // Only building and setting up the screen triggers the expiry check; nothing is clicked.
        Robolectric.buildActivity(LicenseActivity.class).setup();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the title's string resource id, which serves as the
        // notification id.
        assertNotNull(shadowOf(manager).getNotification(R.string.premiumLicenseExpireSoonNotificationTitle));
    }
}
