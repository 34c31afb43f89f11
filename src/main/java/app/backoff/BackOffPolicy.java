package app.backoff;

import android.content.Context;

import app.sdk.support.PreferenceHelper;

/**
 * A persisted back-off: a step through the intervals (minutes), or a value set explicitly (ms)
 * that holds until cancel; stored in the SDK preferences under the policy name.
 */
public abstract class BackOffPolicy {
    private final Context context;

    public BackOffPolicy(Context context) {
        this.context = context;
    }

    /**
     * @return the back-off steps in minutes; the last one repeats
     */
    public abstract long[] getIntervals();

    public abstract String getName();

    /**
     * @return the current back-off in milliseconds, 0 when none was started
     */
    public long getBackoff() {
        // An explicit value of 0 or more wins over the step; -1 means none was set.
        long value = PreferenceHelper.getLong(context, getName() + "_value", -1L);
        if (value >= 0) {
            return value;
        }
        int step = PreferenceHelper.getInt(context, getName() + "_step", -1);
        if (step < 0) {
            return 0;
        }
        long[] intervals = getIntervals();
        // Steps past the end reuse the last interval; for intervals {1, 5, 15} at step 2 this
        // gives 15 * 60 * 1000 = 900000 ms.
        return intervals[Math.min(step, intervals.length - 1)] * 60 * 1000;
    }

    public void increase() {
        int step = PreferenceHelper.getInt(context, getName() + "_step", -1);
        // From -1 the first increase gives step 0; the step stops at the last index.
        PreferenceHelper.putInt(context, getName() + "_step", Math.min(step + 1, getIntervals().length - 1));
    }

    /**
     * Clears both the step and the explicit value, so getBackoff returns 0 again.
     */
    public void cancel() {
        PreferenceHelper.putInt(context, getName() + "_step", -1);
        PreferenceHelper.putLong(context, getName() + "_value", -1L);
    }

    public void setBackoff(long backoff) {
        PreferenceHelper.putLong(context, getName() + "_value", backoff);
    }
}
