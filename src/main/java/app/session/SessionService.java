package app.session;

import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.Map;
import java.util.UUID;

import app.alarm.AlarmScheduler;
import app.alarm.QueueAlarmListener;
import app.jobs.ActionDispatcher;
import app.log.Logger;
import co.ralbevio.mobile.push.sdk.job.MceJobService;

/**
 * Starts and stops background tasks: as a job from API 21 on, as an alarm before.
 */
public class SessionService {
    private static final String TAG = "SessionService";

    /**
     * For a queue task, retry true starts (or increases) the listener's back-off and runs after it,
     * false runs at once. For other tasks it forces the schedule. The extras reach the job as a Bundle.
     */
    public static void start(Context context, SessionTask task, Map<String, String> extras, boolean retry) {
        boolean queue = task.getListener() instanceof QueueAlarmListener;
        if (queue && retry) {
            ((QueueAlarmListener) task.getListener()).increaseBackoff(context);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The job's class, not the instance, is what gets scheduled, and its name keys the
            // stored id.
            Class jobClass = task.getJob().getClass();
            // A fresh id on every start, so an earlier copy of the same job is no longer the
            // current one.
            String jobId = UUID.randomUUID().toString();
            Bundle payload = null;
            if (extras != null) {
                payload = new Bundle();
                for (Map.Entry<String, String> entry : extras.entrySet()) {
                    payload.putString(entry.getKey(), entry.getValue());
                }
            }
            Logger.debug(TAG, "Starting job " + jobClass.getName() + " (" + jobId + "), retry: " + retry, "Task");
            // Stored before scheduling, so the new id is already current when the job can first
            // run.
            ActionDispatcher.getInstance(context).setJobId(context, jobClass.getName(), jobId);
            if (queue && retry) {
                // The delay is the back-off just increased above, so each retry waits at least as
                // long as the last.
                MceJobService.scheduleWithDelay(context, jobClass, payload, ((QueueAlarmListener) task.getListener()).getBackoff(context), jobId);
            } else {
                MceJobService.scheduleNow(context, jobClass, payload, jobId);
            }
        } else {
            // The second argument is true for any queue task or any retry. For a queue the last
            // one is true only without retry (run at once); otherwise it equals retry.
            new AlarmScheduler(context).scheduleAlarm(task.getListener(), queue || retry, extras, queue ? !retry : retry);
        }
    }

    /**
     * Drops the task's job (a copy still scheduled is then dangling and skipped) and cancels its alarm.
     */
    public static void stop(Context context, SessionTask task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String jobClass = task.getJob().getClass().getName();
            ActionDispatcher dispatcher = ActionDispatcher.getInstance(context);
            String jobId = dispatcher.getJobId(jobClass);
            Logger.debug(TAG, "Stopping job " + jobClass + " (" + jobId + ")", "Task");
            // The job is cancelled by the hashCode of its string id. With no stored id there is
            // nothing to cancel.
            if (jobId != null) {
                ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(jobId.hashCode());
            }
            // Cleared even when no id was stored.
            dispatcher.clearJob(context, jobClass);
        }
        // The alarm is cancelled on every API level, so a task started before an OS update is
        // stopped too.
        new AlarmScheduler(context).cancelAlarm(context, task.getListener());
    }
}
