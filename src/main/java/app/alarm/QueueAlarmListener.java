/*
 * Processes one queue item each time the listener runs. createRequest sends the item, and the
 * result decides whether the head task of the TaskQueueManager is completed or retried. Backoff
 * comes from a BackOffPolicy supplied by the subclass, and its current value is also the max age,
 * so scheduleAlarm does not reschedule within the backoff. setAlarm is empty, so no AlarmManager
 * alarm is ever set for these listeners.
 */
package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import java.util.Map;

import app.backoff.BackOffPolicy;
import app.log.HttpClient.HttpResponse;
import app.log.Logger;
import app.taskqueue.TaskQueueManager;

/**
 * Just like alarm listener but meant to process queue items
 *
 */
public abstract class QueueAlarmListener extends QueueAlarmBase {

    private Context context;

    protected abstract BackOffPolicy getBackoffPolicy(Context context);
    public abstract QueueResult createRequest(Context context, Map<String, String> extras);
    public abstract TaskQueueManager getQueueRepository(Context context);

    public QueueAlarmListener(String tag) {
        super(tag);
    }

    @Override
    public long getMaxAge(Context context) {
        return getBackoff(context);
    }

    @Override
    public Context getApplicationContext() {
        return (context != null ? context : super.getApplicationContext());
    }

    @Override
    public void setAlarm(Context context, AlarmManager alarmManager, PendingIntent pi, boolean force) {
        //No alarm is set for queue listeners
    }

    @Override
    public void handleAlarm(Context context, Map<String, String> extras) {
        try {
            QueueResult result = createRequest(context, extras);
            HttpResponse response = result.getResponse();

            Logger.debug("QueueAlarmListener", "Checking response for " + getClass() + ": " + (response != null ? response.getCode() : "NULL"));

            if(result.isSuccess()) {
                getQueueRepository(context).onTaskCompleted();

            }else {
                if (response != null && response.getCode() == 429) {
                    //Based on the retry header define retry
                    String retryTimeStr = response.getHeader("Retry-After");
                    Logger.debug("QueueAlarmListener", "Received backoff: " + retryTimeStr);
                    if(retryTimeStr != null) {
                        try {
                            // Example: "30" gives a 30000 ms backoff. A value that is not a number
                            // fails to parse and leaves the backoff unchanged.
                            long retryTime = Long.parseLong(retryTimeStr);

                            // The header value is in seconds.
                            setBackoff(context, retryTime * 1000);
                        }catch (Exception e) {
                            //Ignore
                        }
                    }


                } else if (response != null && response.getCode() == 404) {
                    co.ralbevio.mobile.push.sdk.registration.PhoneHomeManager.phoneHome(context);
                }

                if(response != null) {
                    Logger.debug("QueueAlarmListener", "Operation failed on server: response {code = "+response.getCode()+", status message = "+response.getResponseMessage()+" & message = "+response.getServerResponse()+"}");
                }else {
                    Logger.debug("QueueAlarmListener", "Operation failed on server: response NULL");
                }

                if (response == null || response.getCode() != 400) {
                    //Everything but a 400 response is retried
                    getQueueRepository(context).retryHeadTask();
                } else {
                    getQueueRepository(context).onTaskCompleted();
                }
            }
        }catch (Throwable t) {
            Logger.error("QueueAlarmListener", "Error on queue item", t);
            // The task is completed rather than retried, so an item that always throws does not
            // block the queue.
            getQueueRepository(context).onTaskCompleted();
        }
    }

    /**
     * Cancels the backoff period
     */
    public void cancelBackoff(Context context) {
        Logger.verbose("QueueAlarmListener", "Cancel backoff of  " + getClass());
        getBackoffPolicy(context).cancel();
    }

    /**
     * Returns the current backoff of this listener, which is also used as the
     * maximum age of its alarm
     *
     * @return delay in milliseconds
     */
    public long getBackoff(Context context) {
        return getBackoffPolicy(context).getBackoff();
    }

    /**
     * Start backoff or increase it
     */
    public void increaseBackoff(Context context) {
        Logger.verbose("QueueAlarmListener", "Increase backoff of " + getClass());
        getBackoffPolicy(context).increase();
    }

    /**
     * Sets the backoff to the value given by the server's Retry-After header
     *
     * @param backoffMilliSeconds the new backoff
     */
    public void setBackoff(Context context, long backoffMilliSeconds) {
        getBackoffPolicy(context).setBackoff(backoffMilliSeconds);
    }

    /**
     * Outcome of one request: a success flag and an optional response. The one-argument
     * constructor leaves the response null, which handleAlarm treats as a retry when success is
     * false.
     */
    public static class QueueResult {
        private boolean success;
        private HttpResponse response;

        public QueueResult(boolean success, HttpResponse response) {
            this.success = success;
            this.response = response;
        }

        public QueueResult(boolean success) {
            this(success, null);
        }

        public HttpResponse getResponse() {
            return response;
        }

        public boolean isSuccess() {
            return success;
        }
    }


}
