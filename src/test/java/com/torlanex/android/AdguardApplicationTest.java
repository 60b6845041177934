/*
 * Restarts the application inside one Robolectric process and checks what it does at start. It
 * checks which receivers it registers, whether it restarts protection from stored preferences, how
 * it tells the state listener, and the analytics work it schedules. `startApplication` stores a
 * protection state and an autostart flag, then creates and starts a fresh `AdguardApplication`
 * over the test's context. It waits until that instance has registered its own
 * `ProtectionActionsReceiver`, then polls for a started service. Because registrations of earlier
 * instances stay in the shared shadow, each wait counts one more receiver than were present
 * before.
 */
package com.torlanex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.Processor;
import androidx.work.impl.WorkManagerImpl;

import com.torlanex.android.events.EventsTracker;
import com.torlanex.android.events.model.Event;
import com.torlanex.android.filtering.api.LocalVpnService;
import com.torlanex.android.model.events.EventsAction;
import com.torlanex.android.model.events.EventsCategory;
import com.torlanex.android.receivers.ProtectionActionsReceiver;
import com.torlanex.android.service.AppStateListener;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.android.service.ProtectionService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The application start: receivers registered, and protection restored only when it was on
 * and autostart is set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdguardApplicationTest {

    /** Starts a new application process over the test's context, as Android does after a kill. */
    static Intent startApplication(boolean protectionWasOn, boolean autostart) throws InterruptedException {
        Application base = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(base);
        // With 0 this returns at once with the current count of such receivers, which becomes the
        // base the later wait adds one to.
        int initialized = waitForInitialization(shadow, 0);
        // Leftover service starts from earlier instances are cleared, so only a start caused by
        // this instance is returned.
        shadow.clearStartedServices();
        // A null prepare result makes `VpnService.prepare` report that the VPN is already allowed,
        // so a restore is not stopped waiting for consent.
        ShadowVpnService.setPrepareResult(null);
        PreferencesService preferences = AppComponents.getInstance(base).preferencesService;
        preferences.setLastProtectionStatus(protectionWasOn ? ProtectionService.ProtectionStatus.STARTED : ProtectionService.ProtectionStatus.STOPPED);
        preferences.setAutostart(autostart);

        // A new instance stands in for a new process; it is attached to the existing base context
        // so it shares the test's preferences and shadow.
        AdguardApplication application = new AdguardApplication();
        application.attachBaseContext(base.getBaseContext());
        application.onCreate();

        // The new instance is known to have initialized once one more `ProtectionActionsReceiver`
        // is registered than before.
        waitForInitialization(shadow, initialized + 1);
        // initApplication registers the receivers before it restores the protection
        Intent started = null;
        // Polls up to 40 times at 50 ms, about 2 seconds; null means no service was started in
        // that time.
        for (int i = 0; i < 40 && started == null; i++) {
            Thread.sleep(50);
            started = shadow.getNextStartedService();
        }
        return started;
    }

    private static int waitForInitialization(ShadowApplication shadow, int applications) throws InterruptedException {
        // Up to 200 polls at 50 ms, about 10 seconds, before failing.
        for (int i = 0; i < 200; i++) {
            int registered = (int) shadow.getRegisteredReceivers().stream()
                    .filter(wrapper -> wrapper.getBroadcastReceiver() instanceof ProtectionActionsReceiver).count();
            if (registered >= applications) {
                return registered;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the application did not initialize");
    }

    @Test
    public void restartRestoresProtectionOnlyWithAutostart() throws Exception {
        Intent started = startApplication(true, true);
        // With protection on before and autostart set, the start launches `LocalVpnService` and
        // the status reads STARTED.
        assertEquals(LocalVpnService.class.getName(), started.getComponent().getClassName());
        assertEquals(ProtectionService.ProtectionStatus.STARTED,
                AppComponents.getInstance(RuntimeEnvironment.getApplication()).protectionService.getProtectionStatus());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size() >= 6);

        // Same stored state without autostart: no service is started within the polling window.
        assertNull(startApplication(true, false));
    }

    @Test
    public void startWithoutAutostartTellsTheStateListener() throws Exception {
        List<Application> told = new ArrayList<>();
        // The public field is replaced on the shared components, so the next start reports to this
        // recording listener.
        Field listener = AppComponents.class.getField("appStateListener");
        listener.setAccessible(true);
        listener.set(AppComponents.getInstance(RuntimeEnvironment.getApplication()), new AppStateListener() {
            @Override
            public void onApplicationInitialized(Application application) {
                told.add(application);
            }
        });
        startApplication(true, false);
        // Exactly one call means the listener was told once for that start.
        assertEquals(1, told.size());
    }

    @Test
    @Config(application = AdguardApplication.class)
    public void startSchedulesTheAnalyticsJobThatBundlesPendingEvents() throws Exception {
        // Here Robolectric itself creates `AdguardApplication` before the test runs, so its start
        // has already scheduled the work.
        Application application = RuntimeEnvironment.getApplication();
        List<WorkInfo> jobs = WorkManager.getInstance(application).getWorkInfosByTag(EventsTracker.tag).get();
        assertEquals(1, jobs.size());
        assertEquals(WorkInfo.State.ENQUEUED, jobs.get(0).getState());

        // One pending event is tracked and flushed, so that the job has something to bundle.
        EventsTracker.instance().track(Event.create(EventsCategory.VIEW_INTERACTION, EventsAction.CHANGED, "pending"));
        EventsTracker.instance().flush();
        // Run now, the way WorkManager does when its time has come
        Processor processor = WorkManagerImpl.getInstance(application).getProcessor();
        String id = jobs.get(0).getId().toString();
        // The job is started directly through the WorkManager processor. The loop then waits up to
        // 100 × 50 ms while it stays enqueued, idling the main looper each turn so posted
        // main-thread work can run.
        processor.startWork(id);
        for (int i = 0; i < 100 && processor.isEnqueued(id); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File[] bundles = new File(application.getFilesDir(), "events").listFiles();
        // The first file in `files/events` must contain the tracked label, showing the job wrote
        // the pending event into a bundle.
        assertTrue(FileUtils.readFileToString(bundles[0], StandardCharsets.UTF_8).contains("\"pending\""));
    }
}
