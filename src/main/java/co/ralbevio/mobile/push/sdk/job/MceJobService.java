/*
 * Runs SDK work units through the Android JobScheduler. Scheduling packs the worker class name, a
 * string job id and the JSON-serialised payload into persisted extras, and uses the string id's
 * hashCode as the scheduler id. onStartJob initialises the SDK, instantiates the worker by
 * reflection and runs it only if ActionDispatcher holds that same string id as current for the
 * worker's class and has not marked it running. Workers report back through handleJobCompletion or
 * handleJobCompletionReschedule, which clear the job, retry it or schedule the next run under a
 * new UUID, call jobFinished and drop the running mark. An id that no longer matches the current
 * one marks a stale copy, which is ignored.
 */
package co.ralbevio.mobile.push.sdk.job;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import app.geofence.LocationManager;
import app.geofence.LocationPreferences;
import app.jobs.ActionDispatcher;
import app.jobs.JobCallback;
import app.jobs.RepeatingJob;
import app.log.Logger;
import app.json.ConfigSerializer;
import app.mce.MceApplication;

import co.ralbevio.mobile.push.sdk.notification.NotificationsUtility;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(21)
public class MceJobService extends JobService {
    protected static final String EXTRAS_KEY_JOBID = "jobID";
    protected static final String EXTRAS_KEY_JOBPARAMS = "jobParameters";
    protected static final String EXTRAS_KEY_JOBWORKCLASS = "jobClass";
    protected static final String TAG = "MceJobService";

    /**
     * If the payload cannot be serialised, the parameters key is stored as null and
     * restoreJobParameters later yields a null payload.
     */
    protected static PersistableBundle createJobBundle(Class workerClass, Object payload, String jobId) {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString(EXTRAS_KEY_JOBWORKCLASS, workerClass.getName());
        bundle.putString(EXTRAS_KEY_JOBID, jobId);
        String jobParameters = null;
        try {
            jobParameters = new ConfigSerializer().toJson(payload).toString();
        } catch (JSONException e) {
            Logger.debug(TAG, "Failed to create job properties for " + workerClass + " with " + payload, new String[]{"Task"});
        }
        bundle.putString(EXTRAS_KEY_JOBPARAMS, jobParameters);
        return bundle;
    }

    @TargetApi(21)
    private JobCallback instantiateJob(JobParameters params) {
        // Missing parameters or extras give null, which onStartJob reports to the scheduler as no
        // work to do.
        if (params == null || params.getExtras() == null) {
            return null;
        }
        String jobClass = null;
        try {
            jobClass = params.getExtras().getString(EXTRAS_KEY_JOBWORKCLASS);
            if (jobClass != null) {
                // The worker class needs a public no-argument constructor; Throwable is caught so
                // that linkage errors and bad casts are also logged and turned into null.
                return (JobCallback) Class.forName(jobClass).newInstance();
            }
            return null;
        } catch (Throwable e) {
            Logger.error(TAG, "Failed to initiate job " + jobClass, e, new String[]{"Task"});
            return null;
        }
    }

    /**
     * Callers reach this only after instantiateJob succeeded, so the extras are known to be
     * non-null; a missing or unparsable payload gives null.
     */
    private Object restoreJobParameters(JobParameters params) {
        String s = params.getExtras().getString(EXTRAS_KEY_JOBPARAMS);
        if (s == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(s);
            return new ConfigSerializer().fromJson(jsonObject);
        } catch (Exception e) {
            Logger.debug(TAG, "Failed to initiate job parameters from " + s, e, new String[]{"Task"});
            return null;
        }
    }

    /**
     * Logs only: it scans every pending job for one whose scheduler id equals this job's, to show
     * whether the job is still queued.
     */
    private void logPendingJobs(String tag, Context context, String jobID, JobParameters params){
        JobScheduler jobScheduler =  (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Logger.debug(TAG, "Checking info for job " + jobID, new String[]{"Task"});
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        boolean pending = false;
        for(JobInfo job: jobs){
            if(job.getId() == params.getJobId()){
                pending = true;
            }
        }
        Logger.debug(TAG, "["+tag+"] Job "+jobID+" ("+params.getJobId()+") is pending? " + pending, new String[]{"Task"});
    }

    /**
     * The minimum latency and the override deadline are both set to delay, so the job runs after
     * about that many milliseconds whatever its constraints; for example 300000 gives about five
     * minutes.
     */
    public static void scheduleWithDelay(Context context, Class clazz, Object parameters, long delay, String jobID) {
        ComponentName service = new ComponentName(context, MceJobService.class);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Logger.debug(TAG, "Parameters detected for job " + parameters, new String[]{"Task"});
        PersistableBundle bundle = createJobBundle(clazz, parameters, jobID);
        // The scheduler id is the string id's hashCode, so scheduling a job whose id hashes the
        // same replaces the pending one.
        JobInfo info = new JobInfo.Builder(jobID.hashCode(), service).setExtras(bundle).setPersisted(true).setMinimumLatency(delay).setOverrideDeadline(delay).build();
        Logger.debug(TAG, "Scheduling job with delay " + delay + ": " + clazz.getName() + ", " + jobID.hashCode() + ", " + bundle, new String[]{"Task"});
        jobScheduler.schedule(info);
    }

    public static void scheduleNow(Context context, Class clazz, Object parameters, String jobID) {
        Logger.debug(TAG, "scheduleForNow: " + clazz.getName() + ", " + jobID, new String[]{"Task"});
        ComponentName service = new ComponentName(context, MceJobService.class);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Logger.debug(TAG, "Parameters detected for job " + parameters, new String[]{"Task"});
        PersistableBundle bundle = createJobBundle(clazz, parameters, jobID);
        Logger.debug(TAG, "Parameters extras are " + bundle, new String[]{"Task"});
        // Fixed latency and deadline of 1000 ms, so "now" means about one second later.
        long latency = 1000;
        JobInfo info = new JobInfo.Builder(jobID.hashCode(), service).setExtras(bundle).setPersisted(true).setMinimumLatency(latency).setOverrideDeadline(latency).build();
        Logger.debug(TAG, "Scheduling job " + clazz.getName() + ", " + jobID.hashCode() + ", " + bundle, new String[]{"Task"});
        jobScheduler.schedule(info);
    }

    /**
     * Dispatcher state changes only when jobID is still the current id for the worker class.
     * Success clears the job. On failure a negative delay asks the retry policy: a retry delay of
     * 5 minutes becomes 300000 ms and reschedules, while a retry delay of zero or less leaves
     * delay negative and clears the job. A failure with a delay of zero or more reschedules after
     * that delay.
     */
    public void handleJobCompletion(JobParameters jobParameters, Object parameters, JobCallback job, String jobID, boolean success, long delay, boolean sendJobFinished) {
        if (jobID != null) {
            ActionDispatcher dispatcher = ActionDispatcher.getInstance(getApplicationContext());
            if (dispatcher != null) {
                // The dispatcher keeps one current id per worker class name, so only the most
                // recent schedule of a class counts.
                String executingId = dispatcher.getJobId(job.getClass().getName());
                Logger.debug(TAG, "Job finished. Comparing ids: " + executingId + ", " + jobID + " success is " + success, new String[]{"Task"});
                if (jobID.equals(executingId)) {
                    if (success) {
                        dispatcher.clearJob(getApplicationContext(), job.getClass().getName());
                    } else {
                        // A negative delay means "use the retry policy"; the retry count is
                        // updated once before the retry delay is read.
                        if (delay < 0) {
                            dispatcher.updateRetryCount(getApplicationContext(), job.getClass().getName());
                            long retryInMinutes = dispatcher.getRetryDelayMinutes(job.getClass().getName());
                            if (retryInMinutes > 0) {
                                delay = retryInMinutes * 60 * 1000;
                            }
                        }
                        if (delay >= 0) {
                            // A fresh UUID makes any older copy of this job look dangling when it
                            // starts, so onStartJob drops it.
                            String newJobId = UUID.randomUUID().toString();
                            dispatcher.setJobId(getApplicationContext(), job.getClass().getName(), newJobId);
                            scheduleWithDelay(getApplicationContext(), job.getClass(), parameters, delay, newJobId);
                        } else {
                            dispatcher.clearJob(getApplicationContext(), job.getClass().getName());
                        }
                    }
                } else {
                    Logger.debug(TAG, "Job id mismatch detected. Ignoring finish report", new String[]{"Task"});
                }
            }
            if (sendJobFinished) {
                if (jobParameters != null && jobParameters.getExtras() != null) {
                    String actualJobId = jobParameters.getExtras().getString(EXTRAS_KEY_JOBID);
                    // A mismatch between the id carried in the extras and the reported id is only
                    // logged; the job is finished either way.
                    if (!actualJobId.equals(jobID)) {
                        Logger.logJobTask(jobID, jobParameters.getJobId(), "mismatch", actualJobId + " (" + job.getClass() + ")");
                    }
                    // false tells the scheduler not to retry, since retries are scheduled here as
                    // new jobs.
                    jobFinished(jobParameters, false);
                    Logger.logJobTask(jobID, jobParameters.getJobId(), "finished", job.getClass());
                } else {
                    Logger.logJobTask(jobID, -999, "noparams", job.getClass());
                }
            }
            // The running mark is removed whether or not the ids matched, after the scheduler has
            // been told.
            ActionDispatcher.getInstance(getApplicationContext()).removeRunningJob(jobID);
        }
    }

    /**
     * A delay of zero or less is replaced by the job's own interval; for example delay 0 with an
     * interval of 900000 schedules the next run in 15 minutes. If the interval is also zero or
     * less, nothing new is scheduled and the current id is left unchanged. An id mismatch is
     * skipped silently here.
     */
    public void handleJobCompletionReschedule(JobParameters jobParameters, Object parameters, RepeatingJob job, String jobID, long delay, boolean sendJobFinished) {
        if (jobID != null) {
            ActionDispatcher dispatcher = ActionDispatcher.getInstance(getApplicationContext());
            if (dispatcher != null) {
                String executingId = dispatcher.getJobId(job.getClass().getName());
                Logger.debug(TAG, "Report job finished: " + jobID + ", " + executingId + ", " + delay, new String[]{"Task"});
                if (jobID.equals(executingId)) {
                    long delayToUse;
                    if (delay <= 0) {
                        delayToUse = job.getInterval(getApplicationContext());
                    } else {
                        delayToUse = delay;
                    }
                    if (delayToUse > 0) {
                        String newJobId = UUID.randomUUID().toString();
                        dispatcher.setJobId(getApplicationContext(), job.getClass().getName(), newJobId);
                        scheduleWithDelay(getApplicationContext(), job.getClass(), parameters, delayToUse, newJobId);
                    }
                }
            }
            if (sendJobFinished) {
                if (jobParameters != null && jobParameters.getExtras() != null) {
                    String actualJobId = jobParameters.getExtras().getString(EXTRAS_KEY_JOBID);
                    if (!actualJobId.equals(jobID)) {
                        Logger.logJobTask(jobID, jobParameters.getJobId(), "mismatch", actualJobId + " (" + job.getClass() + ")");
                    }
                }
                // -999 stands in for the scheduler id in the log when no parameters were passed.
                int paramsJobId = jobParameters != null ? jobParameters.getJobId() : -999;
                Logger.logJobTask(jobID, paramsJobId, "finished", job.getClass());
                // Pending jobs are logged before and after jobFinished, to show how the
                // scheduler's queue changes.
                logPendingJobs("finished1", getApplicationContext(), jobID, jobParameters);
                jobFinished(jobParameters, false);
                Logger.debug(TAG, "After finish " + jobID, new String[]{"Task"});
                logPendingJobs("finished2", getApplicationContext(), jobID, jobParameters);
            }
            ActionDispatcher.getInstance(getApplicationContext()).removeRunningJob(jobID);
        }
    }

    // A persisted job may start in a fresh process: the SDK is initialised from its stored
    // configuration first, through MceApplication's private entry point.
    private void verifyInit(Context context) {
        try {
            // Failure is only logged, so the job still runs even if SDK initialisation could not
            // be verified.
            Method m = MceApplication.class.getDeclaredMethod("verifyInit", Context.class);
            m.setAccessible(true);
            m.invoke(null, context);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to verify sdk init", e, new String[]{"Task"});
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            final String jobID;
            final Object parameters;
            final Context context = getApplicationContext();
            verifyInit(context);
            // Notification state is refreshed on every job start, before the worker runs.
            NotificationsUtility.updateNotificationState(context);
            ActionDispatcher dispatcher = ActionDispatcher.getInstance(context);
            final JobCallback jobWorker = instantiateJob(params);
            if (jobWorker == null) {
                // "NULL" is logged as the id because none could be read; returning false tells the
                // scheduler that no work is in progress.
                Logger.logJobTask("NULL", params != null ? params.getJobId() : -999, "onStartJob", Boolean.FALSE);
                return false;
            }
            // A null id skips the duplicate and dangling checks, and the worker then runs without
            // a running mark.
            jobID = params.getExtras().getString(EXTRAS_KEY_JOBID);
            Logger.debug(TAG, "onStartJob: " + jobID + " " + jobWorker.getClass(), new String[]{"Task"});
            if (jobID != null) {
                // The same string id is already marked as running in this process, so this second
                // start is dropped.
                if (dispatcher.isJobRunning(context, jobID)) {
                    Logger.debug(TAG, "Duplicated job detected. Aborting...", new String[]{"Task"});
                    Logger.logJobTask(jobID, params.getJobId(), "onStartJob-duplicated", Boolean.valueOf(false));
                    return false;
                }
                String executingId = dispatcher.getJobId(jobWorker.getClass().getName());
                // Only the id currently stored for this worker class may run; ids left over from
                // replaced schedules are aborted as dangling.
                if (jobID.equals(executingId)) {
                    dispatcher.addRunningJob(jobID);
                } else {
                    Logger.debug(TAG, "Dangling job detected. Aborting... " + jobID + ". Current job is " + executingId, new String[]{"Task"});
                    Logger.logJobTask(jobID, params.getJobId(), "onStartJob-dangling", Boolean.valueOf(false));
                    return false;
                }
            }
            parameters = restoreJobParameters(params);
            // Non-threaded jobs run on the main thread and must not block; their runJob result
            // is returned to the scheduler as is.
            if (!jobWorker.isThreaded()) {
                // Location tasks are checked here only when locations are enabled and with true,
                // whereas the threaded path always checks them with false.
                if (LocationPreferences.isLocationsEnabled(context)) {
                    LocationManager.verifyLocationTasks(context, true);
                }
                Logger.debug(TAG, "Launching job " + jobWorker + " (" + jobID + ")", new String[]{"Task"});
                final long now = System.currentTimeMillis();
                // allow the job two minutes to run
                ActionDispatcher.getInstance(context).setJobDeadline(context, jobWorker.getClass().getName(), now + 120000);
                boolean success = jobWorker.runJob(context, this, parameters, params, jobID);
                Logger.logJobTask(jobID, params.getJobId(), "onStartJob (" + jobWorker.getClass() + ")", Boolean.valueOf(success));
                // Per the JobService contract, true means the worker will later call jobFinished
                // and false means the work is already complete.
                return success;
            }
            Logger.debug(TAG, "Launching threaded job " + jobWorker + " (" + jobID + ")", new String[]{"Task"});
            // The worker runs on a new thread and onStartJob returns true at once, so it must
            // report completion itself; if it throws, the running mark is removed and the job is
            // finished without a retry.
            new Thread() {
                @Override
                public void run() {
                    try {
                        LocationManager.verifyLocationTasks(context, false);
                        jobWorker.runJob(context, MceJobService.this, parameters, params, jobID);
                    } catch(Throwable t){
                        Logger.error(TAG, "Failed to start job: "+parameters+" ("+jobID+")", t, new String[]{"Task"});
                        ActionDispatcher.getInstance(context).removeRunningJob(jobID);
                        jobFinished(params, false);
                    }
                }
            }.start();
            Logger.logJobTask(jobID, params.getJobId(), "onStartJob-threaded (" + jobWorker.getClass() + ")", Boolean.TRUE);
            return true;
        } catch(Throwable t){
            Logger.error(TAG, "Failed start job", t, new String[]{"Task"});
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            // A new worker instance is built from the extras, not the running one, and its
            // onStopJob gets the restored payload.
            JobCallback job = instantiateJob(params);
            if (job != null) {
                String jobID = params.getExtras().getString(EXTRAS_KEY_JOBID);
                if (jobID != null) {
                    // The running mark is removed before the worker stops, so a new copy may start
                    // while onStopJob is still executing.
                    ActionDispatcher.getInstance(getApplicationContext()).removeRunningJob(jobID);
                }
                Object parameters = restoreJobParameters(params);
                Logger.logJobTask(jobID, params.getJobId(), "onStopJob", parameters);
                logPendingJobs("onStop1", getApplicationContext(), jobID, params);
                job.onStopJob(this, parameters);
                logPendingJobs("onStop2", getApplicationContext(), jobID, params);
            }
            // Returning false asks the scheduler not to reschedule the stopped job.
            return false;
        } catch(Throwable t){
            Logger.error(TAG, "Failed stop job", t, new String[]{"Task"});
            return false;
        }
    }
}
