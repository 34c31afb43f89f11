/*
 * Drives MceJobService directly with two job callbacks that the tests steer through the static ran
 * log and outcome flag. MainJob runs on the main thread and lets the test choose still running,
 * failed or done, to check that one start at a time is accepted, that stale starts are refused and
 * that retries follow the retry delays. ThreadJob runs on a worker thread and reschedules itself,
 * to check that a job in an uninitialised process restores the stored base URL and is put back
 * after its interval.
 */
package co.ralbevio.mobile.push.sdk.job;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.*;
import android.content.Context;
import android.os.Looper;

import app.jobs.*;
import app.mce.*;
import app.sdk.support.SdkPreferences;
import app.state.AppStateTracker;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MceJobServiceTest {
    /**
     * A Vector because ThreadJob appends from the worker thread while the test thread reads.
     */
    static final List<String> ran = new Vector<>();
    /**
     * null keeps MainJob running; true or false is reported as its result.
     */
    static Boolean outcome;

    /** Main-thread job: still working (null), failed or done; retries after 1, 2, 3 minutes. */
    public static class MainJob implements JobCallback<Map<String, String>> {
        public boolean runJob(Context c, MceJobService s, Map<String, String> p, JobParameters jp, String id) {
            // Logs the payload value plus whether it runs on the main looper, e.g. "vtrue".
            ran.add(p.get("k") + (Looper.myLooper() == Looper.getMainLooper()));
            if (outcome != null) s.handleJobCompletion(jp, p, this, id, outcome, -1, true);
            // true tells the service the job is still working; after reporting a result it returns
            // false.
            return outcome == null;
        }
        public void onStopJob(MceJobService s, Map<String, String> p) { ran.add("stopped"); }
        public boolean isThreaded() { return false; }
        /**
         * The test expects the first retry at 60000 ms and the second at 120000 ms, so these
         * entries count minutes.
         */
        public long[] getRetryDelays(Context c) { return new long[]{1, 2, 3}; }
    }

    public static class ThreadJob implements RepeatingJob<Object> {
        public long getInterval(Context c) { return 7000; }
        public boolean runJob(Context c, MceJobService s, Object p, JobParameters jp, String id) {
            s.handleJobCompletionReschedule(jp, p, this, id, -1, true);
            // A plain worker thread has no looper, so "workertrue" shows the job ran off the main
            // thread.
            return ran.add("worker" + (Looper.myLooper() == null));
        }
        public void onStopJob(MceJobService s, Object p) { }
        public boolean isThreaded() { return true; }
    }

    @Test
    public void jobRunsOnceAtATimeAndIsRetriedAfterItsDelays() {
        Context c = Jobs.fresh();
        ran.clear();
        Map<String, String> payload = new HashMap<>();
        payload.put("k", "v");
        AppStateTracker.schedule(c, new MainJob(), payload);
        JobInfo job = Jobs.pending(c, MainJob.class);
        // Scheduling without a delay gives a persisted job with 1000 ms as both minimum latency
        // and deadline.
        assertTrue(job.isPersisted() && job.getMinLatencyMillis() == 1000 && job.getMaxExecutionDelayMillis() == 1000);

        MceJobService s = Robolectric.setupService(MceJobService.class);
        outcome = null;
        assertTrue(s.onStartJob(Jobs.params(job)));
        assertFalse(s.onStartJob(Jobs.params(job))); // running
        // Stopping calls the callback's onStopJob, which logs "stopped", and lets the job be
        // started again.
        s.onStopJob(Jobs.params(job));
        outcome = false;
        // Each failure schedules the next retry, 1 minute then 2; the old JobInfo then no longer
        // matches the stored id, so starting it again is refused.
        for (long minutes = 1; minutes <= 2; minutes++) {
            JobInfo failed = job;
            s.onStartJob(Jobs.params(failed));
            job = Jobs.pending(c, MainJob.class);
            assertEquals(minutes * 60000, job.getMinLatencyMillis());
            assertFalse(s.onStartJob(Jobs.params(failed))); // stale
        }
        outcome = true;
        s.onStartJob(Jobs.params(job));
        // Success clears the dispatcher's stored id, so nothing stays pending.
        assertNull(ActionDispatcher.getInstance(c).getJobId(MainJob.class.getName()));
        // First run, stop, two failed runs and the last run; refused starts log nothing.
        assertEquals("[vtrue, stopped, vtrue, vtrue, vtrue]", ran.toString());
    }

    @Test
    public void threadedRepeatingJobInitsTheSdkAndRunsAgainAfterItsInterval() throws Exception {
        Context c = Jobs.fresh();
        ran.clear();
        SdkConfiguration config = new SdkConfiguration("key1", "");
        config.setBaseUrl("http://stored.example.com");
        SdkPreferences.setSdkConfiguration(c, config);
        // With no base URL the job must initialise the SDK from the stored configuration.
        Endpoint.getInstance().setBaseUrl(null); // a fresh process
        AppStateTracker.scheduleWithDelay(c, new ThreadJob(), null, 5000);
        JobInfo job = Jobs.pending(c, ThreadJob.class);
        assertEquals(5000, job.getMinLatencyMillis());

        // run waits for the worker, so the finished flag and the log are checked only after the
        // job has ended.
        assertTrue(shadowOf(Jobs.run(c, job)).getIsJobFinished());
        assertEquals("[workertrue]", ran.toString());
        assertEquals("http://stored.example.com", Endpoint.getInstance().getBaseUrl());
        // The job is put back with getInterval's 7000 ms rather than the initial 5000.
        assertEquals(7000, Jobs.pending(c, ThreadJob.class).getMinLatencyMillis());
        // Lets work that SDK initialisation queued on its executor finish inside this test.
        Jobs.drainSdkExecutor();
    }
}
