/*
 * Keeps the scheduling state of each job class. The job id, the retry count and the deadline are
 * stored in a private SharedPreferences file, under keys formed by adding "_jobId", "_retryCount"
 * or "_deadline" to the class name, while the ids of running jobs live in a synchronized in-memory
 * set. isJobRunning and dispatchAll find a job's class by scanning the stored entries for a
 * matching id. dispatchAll compares the stored ids with the JobScheduler's pending job ids through
 * String.hashCode, then schedules lost repeating jobs again under new ids.
 */
package app.jobs;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.log.Logger;
import co.ralbevio.mobile.push.sdk.job.MceJobService;

/**
 * Job state per job class: the current job id, the retry count and the run deadline are persisted
 * (scheduled jobs survive the process), the ids of running jobs are kept in memory.
 */
public class ActionDispatcher {
    private static final String TAG = "ActionDispatcher";
    /**
     * Each suffix is appended to the class name, so "a.B" keeps its id under "a.B_jobId";
     * isJobRunning and dispatchAll strip this suffix to get the class back.
     */
    private static final String ID = "_jobId";
    private static final String RETRY = "_retryCount";
    private static final String DEADLINE = "_deadline";
    private static ActionDispatcher instance;

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * The set lives only in memory, so it is empty again after the process restarts, while the
     * stored ids remain.
     */
    private final Set<String> runningJobs = Collections.synchronizedSet(new HashSet<String>());

    private ActionDispatcher(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("co.ralbevio.mobile.push.sdk.jobs", Context.MODE_PRIVATE);
    }

    public static synchronized ActionDispatcher getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no activity; later callers'
            // contexts are ignored.
            instance = new ActionDispatcher(context.getApplicationContext());
        }
        return instance;
    }

    public String getJobId(String jobClass) {
        return preferences.getString(jobClass + ID, null);
    }

    public void setJobId(Context context, String jobClass, String jobId) {
        // commit() writes synchronously, so the new id is on disk before the method returns.
        preferences.edit().putString(jobClass + ID, jobId).commit();
    }

    public void clearJob(Context context, String jobClass) {
        // Removing all three keys makes the next retry count start from 0 and drops the deadline
        // check in isJobRunning.
        preferences.edit().remove(jobClass + ID).remove(jobClass + RETRY).remove(jobClass + DEADLINE).commit();
    }

    public void updateRetryCount(Context context, String jobClass) {
        // A missing count reads as 0, so the first call stores 1.
        preferences.edit().putInt(jobClass + RETRY, preferences.getInt(jobClass + RETRY, 0) + 1).commit();
    }

    /**
     * The delay of the current retry: the job's retry delays indexed by the retry count, the last
     * delay repeating. -1 when the job has no delays or no retry was counted.
     */
    public long getRetryDelayMinutes(String jobClass) {
        int count = preferences.getInt(jobClass + RETRY, 0);
        try {
            // The job class is instantiated by name on every call; a missing class, a failing
            // constructor or a class that is not a JobCallback lands in the catch and gives -1.
            long[] delays = ((JobCallback) Class.forName(jobClass).newInstance()).getRetryDelays(context);
            if (count > 0 && delays != null && delays.length > 0) {
                // With delays {1, 5, 15}: a count of 1 picks index 0 (1 minute), and a count of 4
                // picks min(3, 2) = 2 (15 minutes), so the last delay repeats.
                return delays[Math.min(count - 1, delays.length - 1)];
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to read retry delays of " + jobClass, e, "Task");
        }
        return -1;
    }

    /**
     * A running job whose class deadline has passed no longer counts as running.
     */
    public boolean isJobRunning(Context context, String jobId) {
        if (!runningJobs.contains(jobId)) {
            return false;
        }
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Checks every stored class whose id equals jobId; the "_retryCount" and "_deadline"
            // keys never match the suffix test.
            if (entry.getKey().endsWith(ID) && jobId.equals(entry.getValue())) {
                String jobClass = entry.getKey().substring(0, entry.getKey().length() - ID.length());
                long deadline = preferences.getLong(jobClass + DEADLINE, -1);
                // A deadline that is missing (-1) or 0 never expires the job; only a positive
                // deadline in the past removes the id from the set.
                if (deadline > 0 && deadline < System.currentTimeMillis()) {
                    Logger.debug(TAG, "Job " + jobId + " passed its deadline", "Task");
                    runningJobs.remove(jobId);
                    return false;
                }
            }
        }
        // An id that is in the set but stored under no class still counts as running.
        return true;
    }

    public void addRunningJob(String jobId) {
        runningJobs.add(jobId);
    }

    public void removeRunningJob(String jobId) {
        runningJobs.remove(jobId);
    }

    public void setJobDeadline(Context context, String jobClass, long deadline) {
        preferences.edit().putLong(jobClass + DEADLINE, deadline).commit();
    }

    /**
     * Schedules again, under a new id, each stored repeating job with an interval that is neither
     * pending in the job scheduler nor running (or that passed its deadline).
     */
    public void dispatchAll(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Set<Integer> pending = new HashSet<Integer>();
        // The scheduler reports int ids, and stored string ids are compared with them through
        // hashCode at 127.
        for (JobInfo info : jobScheduler.getAllPendingJobs()) {
            pending.add(info.getId());
        }
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Skips the retry and deadline keys, and any id key whose value is not a string.
            if (!entry.getKey().endsWith(ID) || !(entry.getValue() instanceof String)) {
                continue;
            }
            String jobId = (String) entry.getValue();
            String jobClass = entry.getKey().substring(0, entry.getKey().length() - ID.length());
            // isJobRunning may also remove an expired id from the running set as a side effect.
            if (pending.contains(jobId.hashCode()) || isJobRunning(context, jobId)) {
                continue;
            }
            try {
                Class<?> clazz = Class.forName(jobClass);
                // Only RepeatingJob classes with a positive interval are scheduled again; other
                // stored jobs are left as they are.
                if (RepeatingJob.class.isAssignableFrom(clazz) && ((RepeatingJob) clazz.newInstance()).getInterval(context) > 0) {
                    String newJobId = UUID.randomUUID().toString();
                    Logger.debug(TAG, "Dispatching lost job " + jobClass + " (" + jobId + ") as " + newJobId, "Task");
                    // The new id is stored before scheduling, so the stored id names the new job;
                    // the retry count and deadline are kept.
                    setJobId(context, jobClass, newJobId);
                    MceJobService.scheduleNow(context, clazz, null, newJobId);
                }
            } catch (ReflectiveOperationException e) {
                Logger.error(TAG, "Unknown job class " + jobClass, e, "Task");
                clearJob(context, jobClass);
            }
        }
    }
}
