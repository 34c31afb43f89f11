package app.jobs;

import android.content.Context;

/**
 * A job that MceJobService.handleJobCompletionReschedule runs again after its interval.
 */
public interface RepeatingJob<T> extends JobCallback<T> {
    /**
     * @return the interval in milliseconds; 0 or less stops the repetition
     */
    long getInterval(Context context);
}
