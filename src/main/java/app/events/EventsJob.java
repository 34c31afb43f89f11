/*
 * Repeating job that flushes the event queue through EventSender.send(context) only when the
 * registration state is REGISTERED, then asks the job service to reschedule it. getJob pairs it
 * with EventsAlarmListener in a SessionTask, and the interval is read from SdkPreferences each
 * time it is requested.
 */
package app.events;

import android.app.job.JobParameters;
import android.content.Context;

import app.jobs.RepeatingJob;
import app.log.Logger;
import app.mce.RegistrationState;
import app.mce.SdkManager;
import app.sdk.support.SdkPreferences;
import app.session.SessionTask;
import co.ralbevio.mobile.push.sdk.events.EventsAlarmListener;
import co.ralbevio.mobile.push.sdk.job.MceJobService;

/**
 * Sends the queued events every events interval while the SDK is registered.
 */
public class EventsJob implements RepeatingJob<Object> {

    public static SessionTask getJob() {
        return new SessionTask(new EventsAlarmListener(), new EventsJob());
    }

    @Override
    public long getInterval(Context context) {
        return SdkPreferences.getEventsInterval(context);
    }

    @Override
    public boolean runJob(Context context, MceJobService jobService, Object params, JobParameters jobParameters, String jobId) {
        // While the SDK is not registered the queue is left untouched, but the job still
        // reschedules.
        if (RegistrationState.REGISTERED.equals(SdkManager.getRegistrationHandler().getRegistrationState(context))) {
            Logger.debug("EventsJob", "Sending events from job", "Evt", "Task");
            EventSender.send(context);
        }
        // Runs whether or not events were sent or the flush failed; failed events stay queued for
        // the next run.
        jobService.handleJobCompletionReschedule(jobParameters, params, this, jobId, -1, true);
        return true;
    }

    @Override
    public void onStopJob(MceJobService jobService, Object params) {
        Logger.debug("EventsJob", "Events job stopped", "Evt", "Task");
    }

    @Override
    public boolean isThreaded() {
        // Returns true; runJob makes a blocking network call through EventSender.
        return true;
    }
}
