/*
 * Runs a persistent queue that works one task at a time. addTask stores a row and starts work only
 * when the queue was empty. onTaskCompleted drops the finished head, skips heads enqueued before
 * the last clear time, and starts the next one, while retryHeadTask reschedules the current head
 * after a failure. Each row names a QueueAlarmListener class and keeps its extras as JSON, which
 * are turned back into a map when the task is started through SessionService. The queue changes in
 * addTask, retryHeadTask and onTaskCompleted run under one static lock, and any Throwable inside
 * them cancels all alarms.
 */
package app.taskqueue;

import android.content.Context;

import app.alarm.AlarmHelper;
import app.alarm.AlarmScheduler;
import app.alarm.BaseAlarmReceiver;
import app.alarm.QueueAlarmListener;
import app.jobs.JobCallback;
import app.log.DateUtils;
import app.log.Logger;
import app.sdk.support.PreferenceHelper;
import app.session.SessionService;
import app.session.SessionTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"rawtypes" })
public abstract class TaskQueueManager {

  private TaskStore store;
  private Context context;

  // Static, so every instance and subclass serializes on the same monitor even when they use
  // different stores.
  private static final Object lock = new Object();

  public TaskQueueManager(Context context, TaskStore store) {
    this.context = context;
    this.store = store;
  }

  // A null extra is stored as a null column, which isExpired reads as enqueue time 0.
  private void persistTask(String className, JSONObject extra) {
    String extraString = null;
    if (extra != null) {
      extraString = extra.toString();
    }
    store.add(className, extraString);
  }

  private void cancelAlarms() {
    AlarmHelper.cancelAll(context);
  }

  // Any failure to find or cast the listener is logged and yields null, which callers treat as a
  // task that cannot be started.
  private static QueueAlarmListener loadListener(String className) {
    try {
      return (QueueAlarmListener) BaseAlarmReceiver.findListener(className);
    } catch (Exception e) {
      Logger.error("QueueManger", "Failed to create queue listener: " + className);
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  static AlarmTask createAlarmTask(Context context, QueueAlarmListener listener) throws Exception {
    JobCallback jobCallback = (JobCallback) listener.getReceiverClass(context).newInstance();
    return new AlarmTask(listener, jobCallback);
  }

  // Reads QUEUE_TIME_KEY from the extra JSON, defaulting to 0 when the extra is null, unparsable
  // or lacks the key, and compares it with the stored clear time. With no clear time stored, the
  // default of -1 makes nothing expire, not even time 0. With a clear time of 5000, a task stamped
  // 4000 is expired and one stamped 5000 is not.
  private boolean isExpired(TaskRecord record) {
    String timeStr = record.getExtra();
    long taskTime = 0;

    if (timeStr != null) {
      try {
        JSONObject jsonObject = new JSONObject(timeStr);
        // A non-numeric value makes parseLong throw NumberFormatException, which is not caught
        // here and reaches the callers' Throwable handlers.
        taskTime = Long.parseLong(jsonObject.optString("QUEUE_TIME_KEY", "0"));
      } catch (JSONException e) {
        taskTime = 0;
      }
    }

    Logger.debug("QueueManger", "Task time for task " + record + ": " + taskTime + " (" + DateUtils.toSafeString(new Date(taskTime)) + ")");

    long lastClearTime = PreferenceHelper.getLong(context, "QUEUE_LAST_CLEAR_TIME", -1L);

    Logger.debug("QueueManger", "Task clear time " + lastClearTime + " (" + DateUtils.toSafeString(new Date(lastClearTime)) + ")");

    if (taskTime < lastClearTime) {
      Logger.debug("QueueManger", "Task " + record + " is expired");
      return true;
    }
    return false;
  }

  // Order: stop backoff and the alarm for this listener, then drop the head row. A null listener
  // has no backoff or alarm to stop, but its head is dropped all the same.
  private void removeTask(QueueAlarmListener listener) {
    if (listener != null) {
      listener.cancelBackoff(context);
      new AlarmScheduler(context).cancelAlarm(context, listener);
    }
    store.remove();
  }

  // Tasks stamped earlier than clearTime are dropped as expired when they reach the head in
  // onTaskCompleted or retryHeadTask.
  public static void setLastClearTime(Context context, long clearTime) {
    Logger.debug("QueueManger", "Setting last queue clear time to " + clearTime);
    PreferenceHelper.putLong(context, "QUEUE_LAST_CLEAR_TIME", clearTime);
  }

  // Failures building the task or starting the session are only logged, which leaves the head row
  // stored without a running alarm.
  private void startAlarm(QueueAlarmListener listener, boolean isCallImmediately, Map<String, String> extraData, boolean resetBackoff) {
    Logger.debug("QueueManger", "Start alarm: " + listener + " " + isCallImmediately + " " + resetBackoff);
    try {
      AlarmTask task = createAlarmTask(context, listener);
      SessionService.start(context, task, extraData, resetBackoff);
    } catch (Exception e) {
      Logger.error("QueueManger", "Failed to start alarm", e);
    }
  }

  // Stamps the enqueue time and a fresh id into a copy of extraData, so the caller's map is left
  // as it is. Only the first task into an empty queue starts an alarm, and later ones wait for
  // onTaskCompleted.
  public void addTask(QueueAlarmListener listener, Map<String, String> extraData) {
    try {
      synchronized (lock) {
        if (extraData == null) {
          extraData = new HashMap<String, String>();
        } else {
          extraData = new HashMap<String, String>(extraData);
        }
        long currentTime = System.currentTimeMillis();
        Logger.debug("QueueManger", "Setting task time for listener " + listener.getClass().getName() + " to " + currentTime + " (" + DateUtils.toSafeString(new Date(currentTime)) + ")");
        extraData.put("QUEUE_TIME_KEY", "" + currentTime);
        extraData.put("QUEUE_TASK_ID", UUID.randomUUID().toString());
        JSONObject extraJson = new JSONObject(extraData);
        // Emptiness is checked before the new row is written, so the alarm starts only for a task
        // that becomes the sole entry.
        if (isEmpty()) {
          Logger.debug("QueueManger", "____ (Add) Queue is empty for Listener: " + listener.getClass().getName() + ", Start alarm ____");
          persistTask(listener.getClass().getName(), extraJson);
          startAlarm(listener, true, extraData, false);
        } else {
          Logger.debug("QueueManger", "____ (Add) Queue is not empty, just add task for Listener:" + listener.getClass().getName() + " to the Queue ----");
          persistTask(listener.getClass().getName(), extraJson);
        }
      }
    } catch (Throwable e) {
      Logger.error("QueueManger", "Failed to add task", e);
      // A failure anywhere above, including a null listener, cancels every alarm rather than only
      // this one.
      cancelAlarms();
    }
  }

  static class AlarmTask extends SessionTask {
    @SuppressWarnings("unchecked")
    public AlarmTask(QueueAlarmListener listener, JobCallback jobCallback) {
      super(listener, jobCallback);
    }
  }

  // Deletes every row but records no clear time and cancels no alarms.
  public void clearQueue() {
    store.clear();
  }

  // Copies each top-level key into a string map. Malformed JSON throws JSONException.
  Map<String,String> parseExtras(String jsonString)  throws JSONException {
    JSONObject json = new JSONObject(jsonString);
    Map<String,String> extras = new HashMap<String,String>();
    for(Iterator<String> iter = json.keys(); iter.hasNext();) {
      String key = iter.next();
      extras.put(key, json.getString(key));
    }
    return extras;
  }

  // Reschedules the head task with backoff kept (resetBackoff true). An expired head is dropped as
  // on completion; an unloadable head is left in place without an alarm.
  public void retryHeadTask() {
    try {
      synchronized (lock) {
        isEmpty();
        TaskRecord record = store.peekHead();
        // A null record means an empty queue, and nothing is done.
        if (record != null && !isExpired(record)) {
          QueueAlarmListener listener = loadListener(record.getName());
          if (listener != null) {

            Map<String,String> extras = null;
            String extraStr = record.getExtra();
            if (extraStr != null) {
              try {
                extras = parseExtras(extraStr);
              } catch(JSONException je) {
                // A parse failure leaves extras null, and the task still starts without them.
                Logger.error("QueueManger", "Failed to convert string to map extra", je);
              }
            }

            Logger.debug("QueueManger", "[TASKQUEUE] Failed " + record);
            startAlarm(listener, false, extras, true);
          }
        } else if (record != null) {
          // Treating the expired head as finished removes it and starts the next live head.
          onTaskCompleted();
        }
      }
    } catch (Throwable e) {
      cancelAlarms();
    }
  }

  public boolean isEmpty() {
    int cnt = store.count();
    Logger.info("QueueManger", "[TASKQUEUE] Queue count for " + this.getClass().getName() + " is: " + cnt + " ----");
    return cnt < 1;
  }

  // Removes the head, and after it any heads queued before the last clear, then starts the next
  // head at once with fresh backoff.
  public void onTaskCompleted() {
    try {
      synchronized (lock) {
        TaskRecord record = store.peekHead();
        if (record != null) {
          String clsName = record.getName();
          Logger.debug("QueueManger", "[TASKQUEUE] Completed Successfully " + record);
          removeTask(loadListener(clsName));
          // Example: with a clear time of 5000 and remaining heads stamped 3000, 4000 and 6000,
          // the first two are removed and the loop stops at 6000.
          while ((record = store.peekHead()) != null && isExpired(record)) {
            removeTask(loadListener(record.getName()));
          }
          if (!isEmpty()) {
            record = store.peekHead();
            if (record != null) {
              QueueAlarmListener listener = loadListener(record.getName());
              // A head whose listener cannot be loaded stays queued with no alarm until a later
              // retry or completion call.
              if (listener != null) {

                Map<String,String> extras = null;
                String extraStr = record.getExtra();
                if (extraStr != null) {
                  try {
                    extras = parseExtras(extraStr);
                  } catch(JSONException je) {
                    Logger.error("QueueManger", "Failed to convert string to map extra", je);
                  }
                }

                startAlarm(listener, true, extras, false);
                Logger.debug("QueueManger", "---- (Success) Queue is not start alarm for Listener: " + record.getName() + " ----");
              }
            }
          } else {
            Logger.debug("QueueManger", "---- (Success) Queue is empty. ----");
          }
        }
      }
    } catch (Throwable e) {
      // Errors are not logged here, and all alarms are cancelled.
      cancelAlarms();
    }
  }
}
