package com.torlanex.android.ui.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.torlanex.android.AppComponents;
import com.torlanex.android.api.ApiClient;
import com.torlanex.android.model.enums.ActivationResult;
import com.torlanex.stubs.LicenseServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Refusals of the licence server and a server that cannot be reached all end in ERROR, and
 * premium stays off.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationActionsTest {

    @Test
    public void refusedOrUnreachableServerGivesError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppComponents components = AppComponents.getInstance(context);
        String baseUrl;
        try (LicenseServerStandIn server = new LicenseServerStandIn()) {
            baseUrl = server.getBaseUrl();
            setBaseUrl(context, baseUrl + "/");
            assertEquals(ActivationResult.ERROR, ActivationActions.activateLicenseKey(context, "KEY"));
            // A refused authorization comes back as null rather than as an exception.
            assertNull(ApiClient.getInstance().authorize("user", "password", null));
            // The result is ERROR even though the supplied mapper would turn a response into
            // SUCCESS.
            assertEquals(ActivationResult.ERROR, ActivationActions.activateWithCredentials("user", "password", null, context, response -> ActivationResult.SUCCESS));
            // The three calls above made three requests in total, so none of them failed before
            // reaching the server.
            assertEquals(3, server.getRequests().size());
        }
        // The stand-in is closed now: nothing answers at its address.
        assertEquals(ActivationResult.ERROR, ActivationActions.activateLicenseKey(context, "KEY"));
        // A value that is not a URL must also end in ERROR and must not throw.
        setBaseUrl(context, "not a url");
        assertEquals(ActivationResult.ERROR, ActivationActions.activateLicenseKey(context, "KEY"));
        assertFalse(components.premiumService.isPremium());
    }

    /**
     * commit() writes synchronously, unlike apply(), so the very next call already reads the new
     * URL.
     */
    private static void setBaseUrl(Context context, String url) {
        context.getSharedPreferences(ApiClient.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(ApiClient.KEY_BASE_URL, url).commit();
    }
}
