package app.session;

import android.app.job.JobParameters;
import android.content.Context;

import app.jobs.RepeatingJob;
import app.log.Logger;
import app.sdk.support.SdkPreferences;
import co.ralbevio.mobile.push.sdk.job.MceJobService;

/**
 * The session tracking job, started while the application is paused: it ends the session once
 * it timed out, and looks again after the session tracking interval until then.
 */
public class SessionIdProvider implements RepeatingJob<Object> {
    private static final String TAG = "SessionIdProvider";

    public static SessionTask getInstance() {
        // Returns a new task on each call, pairing the alarm form with the job form.
        return new SessionTask(new ServiceComponent(), new SessionIdProvider());
    }

    /**
     * @return true when no session is open any more
     */
    static boolean endTimedOutSession(Context context) {
        SessionManager.SessionInfo session = SessionManager.current(context);
        if (session.getStartTime() != null && session.getEndTime() != null) {
            Logger.debug(TAG, "Ending timed out session", "SdLfck");
            // A null new start time means no new session is started.
            SessionManager.endSession(context, session, null);
            return true;
        }
        // No start time means there is no session and the work is done. A start time without an
        // end means the session is still open, so this gives false.
        return session.getStartTime() == null;
    }

    @Override
    public long getInterval(Context context) {
        return SdkPreferences.getSessionTrackingInterval(context);
    }

    @Override
    public boolean runJob(Context context, MceJobService jobService, Object params, JobParameters jobParameters, String jobId) {
        // With no session left, the job ends without rescheduling. Otherwise it runs again after
        // getInterval.
        if (endTimedOutSession(context)) {
            jobService.handleJobCompletion(jobParameters, params, this, jobId, true, -1, true);
        } else {
            jobService.handleJobCompletionReschedule(jobParameters, params, this, jobId, -1, true);
        }
        return true;
    }

    @Override
    public void onStopJob(MceJobService jobService, Object params) {
        Logger.debug(TAG, "Session job stopped", "SdLfck");
    }

    @Override
    public boolean isThreaded() {
        return true;
    }
}
