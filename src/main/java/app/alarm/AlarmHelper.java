/*
 * Looks up each listener name stored by AlarmScheduler through BaseAlarmReceiver and cancels that
 * listener's alarm.
 */
package app.alarm;

import android.content.Context;

import java.util.Map;

/**
 * Cancels the alarm of every persisted alarm listener.
 */
public class AlarmHelper {
    public static void cancelAll(Context context) {
        AlarmScheduler scheduler = new AlarmScheduler(context);
        Map<String, Map<String, String>> listeners = scheduler.getListeners();
        // A null map means nothing is stored, so nothing is cancelled.
        if (listeners != null) {
            for (String name : listeners.keySet()) {
                // Names that resolve to no listener are skipped.
                AlarmListener listener = BaseAlarmReceiver.findListener(name);
                if (listener != null) {
                    scheduler.cancelAlarm(context, listener);
                }
            }
        }
    }
}
