package app.jobs;

import android.app.job.JobParameters;
import android.content.Context;

import co.ralbevio.mobile.push.sdk.job.MceJobService;

/**
 * Work run by MceJobService. The implementation is created by class name, so it needs a public
 * no-arg constructor; it reports its end through MceJobService.handleJobCompletion(Reschedule).
 */
public interface JobCallback<T> {
    /**
     * @return true while the work continues after the call
     */
    boolean runJob(Context context, MceJobService jobService, T params, JobParameters jobParameters, String jobId);

    /**
     * Called when the job is stopped before it reported its end.
     */
    void onStopJob(MceJobService jobService, T params);

    /**
     * @return true to run on a new thread, false to run on the main thread
     */
    boolean isThreaded();

    /**
     * @return the retry delays in minutes, one per failed attempt (the last repeats), or null for no retry
     */
    default long[] getRetryDelays(Context context) {
        // null means no retry, and ActionDispatcher.getRetryDelayMinutes then returns -1.
        return null;
    }
}
