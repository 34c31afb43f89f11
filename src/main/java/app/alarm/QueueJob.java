/*
 * JobScheduler version of QueueAlarmListener's queue step, targeting API 21 and above. runJob
 * turns the Bundle extras into a map, sends the item through createRequest and reports the outcome
 * with jobService.handleJobCompletion. Retry delays come from the backoff policy's intervals.
 * Every path returns true. On success the head queue task is also completed. On failure only
 * handleJobCompletion is called, with any delay the server sent.
 */
package app.alarm;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.job.MceJobService;

import java.util.HashMap;
import java.util.Map;

import app.backoff.BackOffPolicy;
import app.jobs.JobCallback;
import app.log.HttpClient.HttpResponse;
import app.log.Logger;
import app.taskqueue.TaskQueueManager;

public abstract class QueueJob implements JobCallback<Bundle> {
    protected abstract BackOffPolicy getBackoffPolicy(Context context);
    protected abstract QueueAlarmListener.QueueResult createRequest(Context context, Map<String, String> extras);
    public abstract TaskQueueManager getQueueRepository(Context context);

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Map<String, String> extrasToMap(Bundle extras) {
        Map<String, String> extrasMap = null;
        if (extras != null) {
            Logger.debug("QueueJob", "Found intent extras: " + extras.size());
            extrasMap = new HashMap<String, String>();
            for (String key : extras.keySet()) {
                extrasMap.put(key, extras.getString(key));
                Logger.debug("QueueJob", "Intent extra " + key + ": " + extras.getString(key));
            }
        } else {
            Logger.debug("QueueJob", "Intent extras are null");
        }

        return extrasMap;
    }

    @Override
    public long[] getRetryDelays(Context startContext) {
        return getBackoffPolicy(startContext).getIntervals();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean runJob(final Context context, final MceJobService jobService, final Bundle intentExtras, final JobParameters parameters, final String errorAction) {
        Logger.debug("QueueJob", "Starting queue job " + getClass() + " with context " + context + " and parameters " + intentExtras);
        if (context == null) {
            // A null context is reported with the same arguments as the success path, without
            // sending anything.
            jobService.handleJobCompletion(parameters, intentExtras, this, errorAction, true, -1L, true);
            return true;
        }

        Map<String, String> extrasMap = extrasToMap(intentExtras);

        QueueAlarmListener.QueueResult result = createRequest(context, extrasMap);



        if (result == null) {
            // A null result is reported like a success, but the head task is not marked completed.
            jobService.handleJobCompletion(parameters, intentExtras, this, errorAction, true, -1, true);
            return true;
        }

        HttpResponse response = result.getResponse();

        Logger.debug("QueueJob", "Checking response for " + getClass() + ": " + (response != null ? response.getCode() : "NULL"));

        if(result.isSuccess()) {
            jobService.handleJobCompletion(parameters, intentExtras, this, errorAction, true, -1, true);
            getQueueRepository(context).onTaskCompleted();
        }else {
            // Stays -1 when there is no 429 or no numeric Retry-After. Example: "30" gives 30000.
            long retryTimeInMillis = -1;

            //Based on the retry header define retry
            if(response != null && response.getCode() == 429) {
                String retryTimeStr = response.getHeader("Retry-After");
                Logger.debug("QueueJob", "Received backoff: " + retryTimeStr);
                if(retryTimeStr != null) {
                    try {
                        // Retry-After is in seconds; -1 means no delay from the server.
                        retryTimeInMillis = Long.parseLong(retryTimeStr) * 1000;
                    }catch (Exception e) {
                        //Ignore
                    }
                }
            } else if (response != null && response.getCode() == 404) {
                // After phoneHome, the failure is still reported below with no server delay.
                co.ralbevio.mobile.push.sdk.registration.PhoneHomeManager.phoneHome(context);
            }

            if(response != null) {
                Logger.debug("QueueJob", "Operation failed on server: response {code = "+response.getCode()+", status message = "+response.getResponseMessage()+" & message = "+response.getServerResponse()+"}");
            }else {
                Logger.debug("QueueJob", "Operation failed on server: response NULL");
            }

            // The failure is reported with the server delay, or -1 when there is none.
            jobService.handleJobCompletion(parameters, intentExtras, this, errorAction, false, retryTimeInMillis, true);
        }
        return true;
    }

    @Override
    public void onStopJob(MceJobService jobService, Bundle intentExtras) {
    }

    @Override
    public boolean isThreaded() {
        return true;
    };
}
