/*
 * Registers under its own class name and names SessionIdProvider as its receiver class. The alarm
 * repeats about every session tracking interval on the elapsed-time clock. Each firing asks
 * SessionIdProvider whether the session has ended.
 */
package app.session;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import java.util.Map;

import app.alarm.AlarmScheduler;
import app.alarm.QueueAlarmBase;
import app.sdk.support.SdkPreferences;

/**
 * Alarm form of the session tracking job (before API 21): ends a timed out session, then cancels
 * itself.
 */
public class ServiceComponent extends QueueAlarmBase {

    public ServiceComponent() {
        super(ServiceComponent.class.getName());
    }

    @Override
    public Class getReceiverClass(Context context) {
        return SessionIdProvider.class;
    }

    @Override
    public void setAlarm(Context context, AlarmManager alarmManager, PendingIntent pi, boolean force) {
        long interval = SdkPreferences.getSessionTrackingInterval(context);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
        // With an interval of 300000 ms, the first firing comes about 5 minutes from now and then
        // roughly every 5 minutes, since inexact alarms may be batched.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pi);
    }

    @Override
    public long getMaxAge(Context context) {
        return SdkPreferences.getSessionTrackingInterval(context);
    }

    @Override
    public void handleAlarm(Context context, Map<String, String> extras) {
        // The alarm is cancelled once no session is open; while a session is still open, it keeps
        // repeating.
        if (SessionIdProvider.endTimedOutSession(context)) {
            new AlarmScheduler(context).cancelAlarm(context, this);
        }
    }
}
