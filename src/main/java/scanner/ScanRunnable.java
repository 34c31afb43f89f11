package scanner;

import android.content.Context;

/**
 * A task that ends one scan cycle: subclasses stop the schedule's LE scan through scanControl.
 */
public abstract class ScanRunnable implements Runnable {
    protected final Context context;
    protected final ScanControl scanControl = new ScanControl();
    /**
     * Null until setSchedule is called. ScanControl.cancel ignores a null schedule.
     */
    protected ScanSchedule schedule;

    public ScanRunnable(Context context) {
        this.context = context;
    }

    public void setSchedule(ScanSchedule schedule) {
        this.schedule = schedule;
    }

    public static class ScanControl {
        /**
         * Stops the LE scan the schedule started; nothing happens when it never started.
         */
        public void cancel(ScanSchedule schedule) {
            if (schedule != null) {
                schedule.stop();
            }
        }
    }
}
