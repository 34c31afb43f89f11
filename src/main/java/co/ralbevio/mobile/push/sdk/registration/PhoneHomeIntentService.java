/*
 * Runs the periodic phone-home check as a queue alarm. setAlarm schedules an inexact repeating
 * wakeup alarm whose period comes from the stored phone-home interval in hours, and
 * getReceiverClass names PhoneHomeReceiver as the receiver for it. When the alarm fires,
 * handleAlarm acts only while the SDK's registration state is REGISTERED. It calls
 * PhoneHomeManager.phoneHome, and on Lollipop or later it hands later runs to SessionService and
 * cancels this alarm.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import app.alarm.AlarmScheduler;
import app.alarm.QueueAlarmBase;
import app.log.DateUtils;
import app.log.Logger;
import app.mce.RegistrationState;
import app.mce.SdkManager;
import app.sdk.support.SdkPreferences;

import app.session.SessionService;

import java.util.Date;
import java.util.Map;

public class PhoneHomeIntentService extends QueueAlarmBase {

    public PhoneHomeIntentService() {
        super(PhoneHomeIntentService.class.getName());
    }

    @Override
    public long getMaxAge(Context context) {
        // The stored interval is in hours; 24 hours gives 86400000. Zero or negative intervals map
        // to an age of 0.
        long age = SdkPreferences.getPhoneHomeInterval(context) * 3600 * 1000;
        return age > 0 ? age : 0;
    }

    @Override
    public void setAlarm(Context context, AlarmManager am, PendingIntent alarmIntent, boolean init) {
        long phoneHomeInterval = SdkPreferences.getPhoneHomeInterval(context);
        // Hours to milliseconds, the same conversion getMaxAge uses; a stored interval of 2 gives
        // 7200000.
        long interval = phoneHomeInterval * 60 * 60 * 1000;
        // The first call is now when init is set, otherwise one interval from now.
        long firstCall = System.currentTimeMillis() + (init ? 0 : interval);
        // The start time is on the elapsed-realtime clock to match ELAPSED_REALTIME_WAKEUP, so the
        // alarm can wake the device, and because the repeat is inexact the system may shift each
        // firing.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (init ? 0 : interval), interval, alarmIntent);
        Logger.debug("PhoneHomeIntentService", "Phone Home service was scheduled with interval " + interval + " first call will begin at " + DateUtils.toSafeString(new Date(firstCall)));
    }

    @Override
    public Class getReceiverClass(Context context) {
        return PhoneHomeReceiver.class;
    }

    @Override
    public void handleAlarm(Context context, Map<String, String> extra) {
        RegistrationState sdkState = SdkManager.getRegistrationHandler().getRegistrationState(context);
        // Any other state, null included, skips the phone home entirely.
        if (RegistrationState.REGISTERED.equals(sdkState)) {
            Logger.debug("PhoneHomeIntentService", "Phone Home wakeful trigger was called");
            PhoneHomeManager.phoneHome(getApplicationContext());

            int osLevel = android.os.Build.VERSION.SDK_INT;
            // From Lollipop on, this run still phones home, but later runs come from the
            // SessionService job built with PhoneHomeReceiver.create() and this alarm is
            // cancelled.
            if (osLevel >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Logger.debug("PhoneHomeIntentService", "Phone home service called on OS level " + osLevel + ". Reverting to job");
                SessionService.start(context, PhoneHomeReceiver.create(), null, false);
                new AlarmScheduler(context).cancelAlarm(context, this);
            }
        }
    }
}
