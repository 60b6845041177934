package com.torlanex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.torlanex.android.filtering.api.LocalVpnService;
import com.torlanex.android.receivers.ProtectionActionsReceiver;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.android.service.ProtectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The application start: receivers registered, and protection restored only when it was on
 * and autostart is set.
 */
@RunWith(RobolectricTestRunner.class)
public class AdguardApplicationTest {

    /** Starts a new application process over the test's context, as Android does after a kill. */
    static Intent startApplication(boolean protectionWasOn, boolean autostart) throws InterruptedException {
        Application base = RuntimeEnvironment.getApplication();
        PreferencesService preferences = AppComponents.getInstance(base).preferencesService;
        preferences.setLastProtectionStatus(protectionWasOn ? ProtectionService.ProtectionStatus.STARTED : ProtectionService.ProtectionStatus.STOPPED);
        preferences.setAutostart(autostart);

        AdguardApplication application = new AdguardApplication();
        application.attachBaseContext(base.getBaseContext());
        application.onCreate();

        ShadowApplication shadow = shadowOf(base);
        for (int i = 0; i < 100; i++) {
            boolean registered = shadow.getRegisteredReceivers().stream()
                    .anyMatch(wrapper -> wrapper.getBroadcastReceiver() instanceof ProtectionActionsReceiver);
            if (registered) {
                // initApplication registers the receivers before it restores the protection
                Thread.sleep(300);
                return shadow.getNextStartedService();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the application did not initialize");
    }

    @Test
    public void restartRestoresProtectionOnlyWithAutostart() throws Exception {
        Intent started = startApplication(true, true);
        assertEquals(LocalVpnService.class.getName(), started.getComponent().getClassName());
        assertEquals(ProtectionService.ProtectionStatus.STARTED,
                AppComponents.getInstance(RuntimeEnvironment.getApplication()).protectionService.getProtectionStatus());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size() >= 6);

        assertNull(startApplication(true, false));
    }
}
