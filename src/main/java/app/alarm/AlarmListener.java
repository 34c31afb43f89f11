package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import java.util.Map;

/**
 * Callback for an alarm. BaseAlarmReceiver
 * calls it when its alarm fires.
 */
public interface AlarmListener {

    public Class getReceiverClass(Context context);

    public void setAlarm(Context context, AlarmManager alarmManager, PendingIntent pi, boolean force);

    public long getMaxAge(Context context);

    public void onAlarm(Context context, Map<String, String> extraData);

}
