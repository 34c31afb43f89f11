/*
 * Job-scheduler counterpart of LocationSyncAlarmListener for API 21 and later. It repeats at the
 * stored sync interval on a worker thread and runs the same sync as the alarm when the app is
 * registered.
 */
package app.geofence;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.content.Context;

import co.ralbevio.mobile.push.sdk.job.MceJobService;
import app.jobs.RepeatingJob;
import app.mce.RegistrationState;
import app.mce.SdkManager;
import app.session.SessionTask;

/**
 * Implements background service as extension of standard job service that
 * periodically sync locations data
 */

@TargetApi(21)
public class LocationSyncJob implements RepeatingJob<Object> {

    /**
     * The location sync task: the alarm listener (pre-21) paired with this job.
     */
    public static SessionTask getLocationSyncJob() {
        // A new listener and job pair is created on each call.
        return new SessionTask(new LocationSyncAlarmListener(), new LocationSyncJob());
    }

    @Override
    public long getInterval(Context context) {
        return LocationPreferences.getSyncInterval(context);
    }

    public boolean isPeriodic() {
        return true;
    }

    @Override
    public void onStopJob(MceJobService job, Object data) {
    }

    @Override
    public boolean isThreaded() {
        return true;
    }

    @Override
    public boolean runJob(Context context, MceJobService job, Object data, JobParameters jobParameters, String action) {
        RegistrationState state = SdkManager.getRegistrationHandler().getRegistrationState(context);
        if (RegistrationState.REGISTERED.equals(state)) {
            LocationSyncAlarmListener.runLocationSync(context);
        }

        // Completion and rescheduling are requested whether or not the app is registered, so the
        // periodic job keeps running.
        job.handleJobCompletionReschedule(jobParameters, data, this, action, -1, true);
        return true;
    }

}
