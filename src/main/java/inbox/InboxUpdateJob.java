/*
 * Repeating job that refreshes the inbox only when the SDK registration state is REGISTERED. In
 * either case it hands completion to the job service for rescheduling and returns true.
 */
package inbox;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.content.Context;
import android.os.Build;

import co.ralbevio.mobile.push.sdk.job.MceJobService;

import app.mce.RegistrationState;

import app.mce.SdkManager;

import app.log.Logger;

import app.jobs.RepeatingJob;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class InboxUpdateJob implements RepeatingJob<Object>
{
    @Override
    public boolean runJob(Context context, MceJobService jobService, Object params, JobParameters jobParameters, String jobId)
    {
        RegistrationState regState = SdkManager.getRegistrationHandler().getRegistrationState(context);
        if (RegistrationState.REGISTERED.equals(regState))
        {
            Logger.debug("InboxUpdateJob", "Starting inbox update from job");
            InboxUpdater.runUpdate(context);
        }
        // This runs whether or not an update ran, so the job keeps repeating while the device is
        // unregistered.
        jobService.handleJobCompletionReschedule(jobParameters, params, this, jobId, -1L, true);
        return true;
    }

    @Override
    public void onStopJob(MceJobService jobService, Object params)
    {

    }

    /**
     * @return 12 hours.
     */
    @Override
    public long getInterval(Context context)
    {
        // The product is 43,200,000 ms between runs.
        return 12 * 60 * 60 * 1000L;
    }

    @Override
    public boolean isThreaded()
    {
        return true;
    }
}
