/*
 * When its alarm fires, the listener refreshes location tasks (only if locations are enabled) and
 * the notification state. It then passes its own class and the extras to
 * BaseAlarmListener.scheduleNow. The intent that results reaches onIntent, which runs handleAlarm
 * with the application context, so subclasses implement only handleAlarm.
 */
package app.alarm;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import app.geofence.LocationManager;
import app.geofence.LocationPreferences;

public abstract class QueueAlarmBase extends BaseAlarmListener implements AlarmListener {
    public QueueAlarmBase(String tag) {
        super(tag);
    }

    @Override
    public void onAlarm(Context context, Map<String, String> extraData) {
        if(LocationPreferences.isLocationsEnabled(context)) {
            //Verify the location tasks while locations are enabled
            LocationManager.verifyLocationTasks(context, true);
        }

        co.ralbevio.mobile.push.sdk.notification.NotificationsUtility.updateNotificationState(context);

        BaseAlarmListener.scheduleNow(context, getClass(), extraData);
    }

    @Override
    protected void onIntent(Intent intent, Map<String, String> extras) {
        handleAlarm(getApplicationContext(), extras);
    }

    public abstract void handleAlarm(Context context, Map<String, String> extras);
}
