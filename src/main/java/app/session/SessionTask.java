package app.session;

import app.alarm.AlarmListener;
import app.jobs.JobCallback;

/**
 * A background task in its two forms: the alarm listener (before API 21) and the job.
 */
public class SessionTask {
    private final AlarmListener listener;
    private final JobCallback job;

    /**
     * Both forms are kept so SessionService can choose one by API level. Neither is checked for
     * null.
     */
    public SessionTask(AlarmListener listener, JobCallback job) {
        this.listener = listener;
        this.job = job;
    }

    public AlarmListener getListener() {
        return listener;
    }

    public JobCallback getJob() {
        return job;
    }
}
