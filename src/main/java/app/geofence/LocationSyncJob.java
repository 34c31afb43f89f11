package app.geofence;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.content.Context;

import co.ralbevio.mobile.push.sdk.job.MceJobService;
import app.mce.RegistrationState;
import app.mce.SdkManager;
import job.JobHandler;

/**
 * Implements background service as extension of standard job service that
 * periodically sync locations data
 */

@TargetApi(21)
public class LocationSyncJob implements JobHandler<Object> {

    @Override
    public long getInterval(Context context) {
        return LocationPreferences.getSyncInterval(context);
    }

    @Override
    public boolean isPeriodic() {
        return true;
    }

    @Override
    public void onStopJob(MceJobService job, Object data) {
    }

    @Override
    public boolean onStartJob(Context context, MceJobService job, Object data, JobParameters jobParameters, String action) {
        RegistrationState state = SdkManager.getRegistrationHandler().getRegistrationState(context);
        if (RegistrationState.REGISTERED.equals(state)) {
            LocationSyncAlarmListener.runLocationSync(context);
        }

        // This is called whether or not the device is registered, so the job is always finished.
        // The method returns true even though the work has already finished.
        job.f(jobParameters, data, this, action, -1, true);
        return true;
    }

}
