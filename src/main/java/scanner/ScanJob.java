/*
 * Drives Bluetooth scanning on API 21 and later as a chain of jobs tied to a task id saved in
 * BeaconScanSettings. ensureScanScheduled starts a new chain when there is no saved id or the
 * saved next-scan time is more than 15 hours past. Each runJob checks that its task id is still
 * current, starts a ScanSchedule, and posts a stop task after the scan duration. The stop task
 * finishes the job and schedules the same task again after the scan interval.
 */
package scanner;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import app.log.DateUtils;
import app.log.Logger;
import app.mce.MceApplication;
import app.mce.RegistrationState;
import app.mce.SdkManager;

import co.ralbevio.mobile.push.sdk.job.MceJobService;

import java.util.Date;
import java.util.UUID;

import app.jobs.JobCallback;
import app.state.AppStateTracker;

public class ScanJob implements JobCallback<ScanTask> {

    public static void ensureScanScheduled(Context context) {
        String taskId = BeaconScanSettings.getTaskId(context);
        Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth scanning init " + taskId, "Bcn");
        // An existing chain is trusted unless it is overdue. Example: a next-scan time 16 hours in
        // the past gives a gap of 57,600,000 ms, which is above the 54,000,000 ms limit.
        if (taskId != null) {
            long nextScanTime = BeaconScanSettings.getNextScanTime(context);
            long gap = System.currentTimeMillis() - nextScanTime;
            Logger.debug("@Location.@Bluetooth.@Scanner", "Next bluetooth scan task was scheduled to " + DateUtils.toSafeString(new Date(nextScanTime)) + ". Gap is " + gap, "Bcn");
            if (gap > 1000L * 60L * 60L * 15L) {
                Logger.debug("@Location.@Bluetooth.@Scanner", "Gap is too big, reinitializing bluetooth scan", "Bcn");
                scheduleNewScan(context);
            }
        } else {
            scheduleNewScan(context);
        }
    }

    private static void scheduleNewScan(Context context) {
        String taskId = UUID.randomUUID().toString();
        Logger.debug("@Location.@Bluetooth.@Scanner", "Initializing a new bluetooth scanning with task id " + taskId, "Bcn");
        // Saving the new id first makes any job still queued under an older id abort in runJob, so
        // only one chain stays active.
        BeaconScanSettings.saveTaskId(context, taskId);
        final ScanTask task = new ScanTask(taskId);
        AppStateTracker.schedule(context, new ScanJob(), task);
        // The stored time is only an estimate one second ahead. ensureScanScheduled uses it to
        // judge the gap.
        long nextScanTime = System.currentTimeMillis() + 1000L;
        Logger.debug("@Location.@Bluetooth.@Scanner", "Next bluetooth scan task is scheduled to " + DateUtils.toSafeString(new Date(nextScanTime)), "Bcn");
        BeaconScanSettings.saveNextScanTime(context, nextScanTime);
    }

    /**
     * Returns false without calling handleJobCompletion when the saved id is missing or differs
     * from this job's id.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean runJob(final Context context, final MceJobService service, final ScanTask scanTask, final JobParameters params, final String tag) {
        // When the SDK is stopped or unregistered, the job is finished through handleJobCompletion and
        // nothing is rescheduled, so the chain ends here.
        RegistrationState state = SdkManager.getRegistrationHandler().getRegistrationState(context);
        if (RegistrationState.STOPPED.equals(state) || RegistrationState.UNREGISTERED.equals(state)) {
            service.handleJobCompletion(params, scanTask, this, tag, true, -1L, true);
        } else {
            final String taskId = scanTask.getTaskId();
            final String currentTaskId = BeaconScanSettings.getTaskId(context);
            Logger.debug("@Location.@Bluetooth.@Scanner", "Starting bluetooth scanner job: task id: " + taskId + ", current task id: " + currentTaskId, "Bcn", "Task");
            if (currentTaskId == null) {
                Logger.debug("@Location.@Bluetooth.@Scanner", "No bluetooth scanner task detected. Aborting", "Bcn", "Task");
                return false;
            }
            // A job left over from a replaced chain ends here and does not reschedule, so its
            // chain stops.
            if (!taskId.equals(currentTaskId)) {
                Logger.debug("@Location.@Bluetooth.@Scanner", "Not current scan id " + taskId + " (" + currentTaskId + "). Aborting", "Bcn", "Task");
                return false;
            }
            final Handler handler = new Handler();
            // The stop task cancels the schedule, finishes the job, and queues the next job with
            // the same ScanTask, which keeps the task id and the chain alive.
            final ScanRunnable stopTask = new ScanRunnable(context) {

                @Override
                public void run() {
                    Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth scanner scan stop task is called for " + taskId, "Bcn", "Task");
                    boolean foreground = MceApplication.getCurrentActivityClass() != null;
                    scanControl.cancel(schedule);
                    service.handleJobCompletion(params, scanTask, ScanJob.this, tag, true, -1L, true);
                    // The interval is recomputed when the stop runs, so a change between
                    // foreground and background during the scan affects the gap before the next
                    // scan.
                    long scanInterval = foreground ? BeaconScanSettings.getForegroundScanInterval(context) : BeaconScanSettings.getBackgroundScanInterval(context);
                    scanInterval += 1;
                    Logger.debug("@Location.@Bluetooth.@Scanner", "Scheduling next bluetooth scan: foreground = " + foreground + " scanInterval = " + scanInterval, "Bcn", "Task");
                    AppStateTracker.scheduleWithDelay(context, new ScanJob(), scanTask, scanInterval);
                    long nextScanTime = System.currentTimeMillis() + scanInterval;
                    Logger.debug("@Location.@Bluetooth.@Scanner", "Next bluetooth scan task is scheduled to " + DateUtils.toSafeString(new Date(nextScanTime)), "Bcn", "Task");
                    BeaconScanSettings.saveNextScanTime(context, nextScanTime);
                }
            };
            // The app counts as foreground when MceApplication reports a current activity class.
            boolean foreground = MceApplication.getCurrentActivityClass() != null;
            long duration = foreground ? BeaconScanSettings.getForegroundScanDuration(context) : BeaconScanSettings.getBackgroundScanDuration(context);
            duration += 1;
            Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth scan is foreground = " + foreground + ", duration = " + duration, "Bcn", "Task");
            ScanSchedule schedule = new ScanSchedule(context, handler, stopTask);
            // The stop task needs the schedule it must cancel, so it is attached here before
            // scanning starts.
            stopTask.setSchedule(schedule);
            schedule.addCallback(new ScanLocationCallback(context));
            if (schedule.start(foreground)) {
                handler.postDelayed(stopTask, duration);
            } else {
                // If the schedule fails to start, the stop task runs at once, which still finishes
                // the job and schedules the next attempt after the interval.
                stopTask.run();
            }
        }
        // True is also returned while the SDK is stopped; that job has already been finished
        // through handleJobCompletion above.
        return true;
    }

    @Override
    public void onStopJob(final MceJobService service, final ScanTask scanTask) {
    }

    @Override
    public boolean isThreaded() {
        // Runs on the main thread: the stop task is posted on a Handler of this thread.
        return false;
    }

    /**
     * Rescheduling is done by the stop task itself, not by the job framework.
     */
    public boolean isRescheduleNeeded() {
        return false;
    }

    @Override
    public long[] getRetryDelays(Context context) {
        return null;
    }
}
