package app.state;

import android.content.Context;

import java.util.UUID;

import app.jobs.ActionDispatcher;
import app.jobs.JobCallback;
import app.log.Logger;
import co.ralbevio.mobile.push.sdk.job.MceJobService;

/**
 * Schedules jobs under a new current id, and on each pause and resume of the application makes
 * sure the stored repeating jobs are still scheduled.
 */
public class AppStateTracker {
    private static final String TAG = "AppStateTracker";

    /**
     * Each call makes a new id and stores it as current for the job's class, so a copy scheduled
     * earlier is no longer current.
     */
    public static void schedule(Context context, JobCallback job, Object payload) {
        String jobId = UUID.randomUUID().toString();
        ActionDispatcher.getInstance(context).setJobId(context, job.getClass().getName(), jobId);
        MceJobService.scheduleNow(context, job.getClass(), payload, jobId);
    }

    public static void scheduleWithDelay(Context context, JobCallback job, Object payload, long delay) {
        String jobId = UUID.randomUUID().toString();
        ActionDispatcher.getInstance(context).setJobId(context, job.getClass().getName(), jobId);
        // The delay is handed on unchanged.
        MceJobService.scheduleWithDelay(context, job.getClass(), payload, delay, jobId);
    }

    public static void updateState(Context context) {
        Logger.debug(TAG, "Checking scheduled jobs", "Task");
        // Dispatches every stored job again. It runs on each pause and resume.
        ActionDispatcher.getInstance(context).dispatchAll(context);
    }
}
