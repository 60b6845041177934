/*
 * Checks the analytics tracker against a real WorkManager built for each test, whose executors run
 * every task on the calling thread, so enqueueing, cancelling and running work finish before the
 * next assertion. One test schedules the periodic bundle job twice, expects a single enqueued job,
 * then cancels it by id and reschedules it. The other test tracks an event, moves the process
 * lifecycle through start and stop, runs the job by hand and reads the bundle file the job writes.
 * The WorkManager delegate is process-wide, so setUp installs it and tearDown clears it.
 */
package com.torlanex.android.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.torlanex.android.events.model.Event;
import com.torlanex.android.model.events.EventsAction;
import com.torlanex.android.model.events.EventsCategory;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Analytics events: the periodic bundle job on WorkManager (run with WorkManager's own classes on
 * the calling thread) and the session end on the process lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EventsApplication.class)
public class EventsTrackerTest {

    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // Using Runnable::run for both executors makes the work and its bookkeeping synchronous;
        // without it, the futures read in jobs() could see the state from before an enqueue or
        // cancel.
        Configuration configuration = new Configuration.Builder()
                .setExecutor(Runnable::run)
                .setTaskExecutor(Runnable::run)
                .build();
        // setDelegate replaces the instance that WorkManager.getInstance returns, so the tracker
        // and the helpers below share this one configured manager.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(application, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    @After
    public void tearDown() {
        // Clearing the delegate keeps this test's manager, and its jobs, out of later tests in the
        // same process.
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void bundleJobIsEnqueuedOnceAndCancelledById() throws Exception {
        EventsTracker.instance().scheduleJobs();
        // The second call must keep the existing job rather than add another, so the list below
        // holds exactly one entry.
        EventsTracker.instance().scheduleJobs();

        List<WorkInfo> jobs = jobs();
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0).getTags().contains("bundle_resend"));
        assertEquals(WorkInfo.State.ENQUEUED, jobs.get(0).getState());

        EventsTracker.instance().cancelJob(jobs.get(0).getId());
        assertTrue(jobs().isEmpty());

        // Once cancelled, the job can be scheduled again
        EventsTracker.instance().scheduleJobs();
        // jobs still holds the list read before cancelling, so its first id belongs to the old
        // job; a different id shows that a new job was enqueued.
        assertNotEquals(jobs.get(0).getId(), jobs().get(0).getId());
    }

    @Test
    public void sessionEndIsStoredAndBundledByTheJob() throws Exception {
        EventsTracker.instance().track(Event.create(EventsCategory.VIEW_INTERACTION, EventsAction.CHANGED, "stealth on"));
        // The lifecycle can be cast to LifecycleRegistry, so the test can drive it directly;
        // ON_START followed by ON_STOP ends the session, which the last bundled event then
        // reflects.
        LifecycleRegistry processLifecycle = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);

        EventsTracker.instance().scheduleJobs();
        WorkInfo job = jobs().get(0);
        runJob(job);

        // The job writes its bundle as a JSON file under files/events; one file means every stored
        // event went into a single bundle.
        File[] bundles = new File(application.getFilesDir(), "events").listFiles();
        assertEquals(1, bundles.length);
        JSONArray events = new JSONObject(FileUtils.readFileToString(bundles[0], StandardCharsets.UTF_8)).getJSONArray("events");
        // Events other screens tracked earlier in this process are bundled too
        JSONObject changed = null;
        // The event is searched for instead of indexed, because events tracked earlier in the
        // process come first; if none matches, changed stays null and the next line fails with a
        // NullPointerException.
        for (int i = 0; i < events.length(); i++) {
            if ("stealth on".equals(events.getJSONObject(i).optString("label"))) {
                changed = events.getJSONObject(i);
            }
        }
        assertEquals("View interaction", changed.getString("category"));
        assertEquals("Changed", changed.getString("action"));
        assertEquals("stealth on", changed.getString("label"));
        // The session finish is expected last because ON_STOP was handled after the event was
        // tracked.
        JSONObject finish = events.getJSONObject(events.length() - 1);
        assertEquals("Session", finish.getString("category"));
        assertEquals("Finish", finish.getString("action"));
        // The periodic job waits for its next run
        assertEquals(WorkInfo.State.ENQUEUED, jobs().get(0).getState());
    }

    /** Runs the job now, the way WorkManager does when its time has come. */
    private void runJob(WorkInfo job) {
        // Starting the work through the processor by its id string runs it at once, without the
        // periodic delay; idling the main looper then lets any main-thread callbacks from the run
        // finish.
        WorkManagerImpl.getInstance(application).getProcessor().startWork(job.getId().toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<WorkInfo> jobs() throws Exception {
        return WorkManager.getInstance(application).getWorkInfosByTag(EventsTracker.tag).get();
    }
}
