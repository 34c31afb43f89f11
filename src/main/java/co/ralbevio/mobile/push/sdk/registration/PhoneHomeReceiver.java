/*
 * A repeating job that phones home only while the registration state is REGISTERED, and
 * reschedules itself after each run whether or not it phoned home. create pairs it with its alarm
 * listener form in a SessionTask.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.app.job.JobParameters;
import android.content.Context;

import app.jobs.RepeatingJob;
import app.log.Logger;
import app.mce.RegistrationState;
import app.mce.SdkManager;
import app.sdk.support.SdkPreferences;
import app.session.SessionTask;
import co.ralbevio.mobile.push.sdk.job.MceJobService;

/**
 * Phones home every phone home interval (hours) while the SDK is registered.
 */
public class PhoneHomeReceiver implements RepeatingJob<Object> {

    public static SessionTask create() {
        return new SessionTask(new PhoneHomeIntentService(), new PhoneHomeReceiver());
    }

    @Override
    public long getInterval(Context context) {
        // The stored interval in hours times 3600000 gives milliseconds: an interval of 24 gives
        // 86400000.
        return SdkPreferences.getPhoneHomeInterval(context) * 3600000;
    }

    @Override
    public boolean runJob(Context context, MceJobService jobService, Object params, JobParameters jobParameters, String jobId) {
        if (RegistrationState.REGISTERED.equals(SdkManager.getRegistrationHandler().getRegistrationState(context))) {
            Logger.debug("PhoneHomeReceiver", "Phone home from job");
            PhoneHomeManager.phoneHome(context);
        }
        // Rescheduling happens even when the device is not registered, so the registration check
        // repeats every interval until registration succeeds.
        jobService.handleJobCompletionReschedule(jobParameters, params, this, jobId, -1, true);
        return true;
    }

    @Override
    public void onStopJob(MceJobService jobService, Object params) {
        Logger.debug("PhoneHomeReceiver", "Phone home job stopped");
    }

    @Override
    public boolean isThreaded() {
        return true;
    }
}
