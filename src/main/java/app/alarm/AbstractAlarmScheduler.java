/*
 * Schedules AlarmManager alarms for AlarmListener objects and records which listeners are
 * scheduled through three storage hooks that subclasses implement. It also stores a last-alarm
 * timestamp per listener in shared preferences so that a listener is not rescheduled inside its
 * max age. Every PendingIntent targets BaseAlarmReceiver and carries the listener's class name, so
 * the receiver can find the listener when the alarm fires. ensureAlive uses the stored list to set
 * the alarms again, but only on API levels below 21.
 */
package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

import app.log.Logger;

public abstract class AbstractAlarmScheduler {

    /**
     * Log tag for error messages. Some debug lines use a fixed tag instead.
     */
    private final String tag;

    private final Context context;
    AbstractAlarmScheduler(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    /**
     * The intent is changed in place. The request code is the hash of the class name, and Intent
     * matching ignores extras, so each listener class maps to a single PendingIntent.
     * FLAG_UPDATE_CURRENT replaces the extras of an existing one instead of creating a second one.
     */
    private PendingIntent createPendingIntent(AlarmListener listener, Intent intent) {
        intent.setClass(context, BaseAlarmReceiver.class);
        intent.putExtra("listenerName", listener.getClass().getName());
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, listener.getClass().getName().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A fresh intent with no extras still matches the PendingIntent that was scheduled. The
     * listener is also removed from storage so that ensureAlive cannot bring the alarm back.
     */
    public void cancelAlarm(Context context, AlarmListener listener) {
        AlarmManager alarmMgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent();
        alarmMgr.cancel(createPendingIntent(listener, intent));
        removeListener(listener.getClass().getName());
    }

    /**
     * Each stored name is resolved through BaseAlarmReceiver's registry. Names that resolve to
     * null are skipped and stay in storage. Names whose scheduling throws are removed from
     * storage. When force is true the max-age check is skipped, so every resolved listener is
     * scheduled again.
     */
    public void ensureAlive(boolean force) {
        if(Build.VERSION.SDK_INT >= 21) {
            return;
        }

        try {
            Map<String, Map<String, String>> listeners = getListeners();

            // A null map means the subclass could not read its storage, not that the list is
            // empty.
            if(listeners != null) {
                for (String name : getListeners().keySet()) {
                    try {
                        AlarmListener listener = BaseAlarmReceiver.findListener(name);

                        if (listener != null) {
                            Logger.debug("AbstractAlarmScheduler", "ensuring service alive: " + listener);
                            // The force flag is passed both as ignoreMaxAge, which skips the
                            // max-age check, and as force for setAlarm.
                            scheduleAlarm(listener, force, listeners.get(name), force);
                        }
                    }catch(ClassCastException e) {
                        // Each listener has its own catch, so one failing listener does not stop
                        // the others from being rescheduled.
                        Logger.error(tag, "Couldn't reschedule alarms (ensure alive). Listener class not found", e);
                        removeListener(name);
                    }catch (Throwable e) {
                        Logger.error(tag, "Couldn't reschedule alarms (ensure alive). Unknow error", e);
                        removeListener(name);
                    }
                }
            } else {
                Logger.error(tag, "---- Couldn't reschedule alarms (ensure alive). listners list is empty. --");
            }
        }catch (Throwable t) {
            Logger.error(tag, "Unknown error in ensure alive", t);
        }
    }

    /**
     * Schedules only when no alarm was recorded, when ignoreMaxAge is set, or when the last one
     * is older than the listener's max age.
     */
    public void scheduleAlarm(AlarmListener listener, boolean ignoreMaxAge, Map<String, String> alarmExtra, boolean force) {
        // This preferences file and the "_lastAlarm" key are also written by BaseAlarmReceiver
        // when an alarm fires, so the max-age window counts from the latest schedule or the latest
        // firing, whichever came last.
        SharedPreferences sp = context
                .getSharedPreferences(
                        "co.ralbevio.mobile.push.WakefulIntentService", Context.MODE_PRIVATE);

        // A value of 0 means the listener has never been scheduled or fired since the preferences
        // were cleared.
        long lastAlarm = sp.getLong(listener.getClass().getName() + "_lastAlarm", 0);

        Logger.debug(tag, "---- Schedule alarm,  listener: " + listener + " , last alarm was at: " + new Date(lastAlarm)
                + " , is it force:" + ignoreMaxAge +" , Max age is: " + listener.getMaxAge(context) + " ----");

        // Example: lastAlarm=1000, now=5000, maxAge=3000 gives 4000 > 3000, so the alarm is
        // scheduled. If the clock is at or before lastAlarm, nothing is scheduled unless
        // ignoreMaxAge is set.
        if (lastAlarm == 0 || ignoreMaxAge || (System.currentTimeMillis() > lastAlarm && System.currentTimeMillis() - lastAlarm > listener.getMaxAge(context))) {
            // The listener is stored together with its extra before the alarm is set, so
            // ensureAlive can restore it with the same extra.
            saveListener(listener.getClass().getName(), alarmExtra);
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent();
            if (alarmExtra != null) {
                // The extra travels as one JSON string. BaseAlarmReceiver.onReceive turns it back
                // into a map.
                intent.putExtra("alarmExtra", new JSONObject(alarmExtra).toString());
            }

            PendingIntent pi = createPendingIntent(listener, intent);

            Logger.debug(tag, "---- Scheduling alarm " + listener);
            // The listener itself picks the alarm type and timing. Some listeners may set no alarm
            // at all.
            listener.setAlarm(context, alarmMgr, pi, force);

            // The timestamp is written only after setAlarm returns. commit writes it
            // synchronously.
            long time = System.currentTimeMillis();
            sp.edit()
                    .putLong(listener.getClass().getName() + "_lastAlarm",
                            time).commit();
            Logger.debug("AbstractAlarmScheduler", "Setting last alarm for " + listener + " to " + new Date(time));
        }
    }

    protected abstract Map<String, Map<String, String>> getListeners();

    protected abstract void saveListener(String listenerName, Map<String, String> alarmExtra);

    protected abstract void removeListener(String listenerName);

}
