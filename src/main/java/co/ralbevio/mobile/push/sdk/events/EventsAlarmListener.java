/*
 * Sends queued events from a repeating alarm. The alarm period and the queue's maximum age both
 * come from the events interval preference. When the alarm fires on a registered device it sends
 * events. On Android 5.0 and later it then starts the events job and cancels its own alarm, so
 * that later runs are driven by the job.
 */
package co.ralbevio.mobile.push.sdk.events;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import app.alarm.AlarmScheduler;
import app.alarm.QueueAlarmBase;
import app.events.EventSender;
import app.events.EventsJob;
import app.log.Logger;
import app.mce.RegistrationState;
import app.mce.SdkManager;
import app.sdk.support.SdkPreferences;
import app.session.SessionService;

import java.util.Map;

public class EventsAlarmListener  extends QueueAlarmBase {
    public EventsAlarmListener() {
        // The listener is identified to the base class by its fully qualified class name.
        super(EventsAlarmListener.class.getName());
    }

    @Override
    public long getMaxAge(Context context) {
        return SdkPreferences.getEventsInterval(context);
    }

    @Override
    public void setAlarm(Context context, AlarmManager am, PendingIntent pi, boolean init) {
        long interval = SdkPreferences.getEventsInterval(context);
        // Elapsed-realtime wakeup with a first trigger of now, so the first run is due at once and
        // the device is woken for it; inexact repeating lets the system batch later runs.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), interval, pi);
        Logger.debug("EventsIntentService", "Events service was scheduled with interval " + interval, new String[]{"Evt", "Task"});
    }

    @Override
    public Class getReceiverClass(Context context) {
        return EventsJob.class;
    }

    @Override
    public void handleAlarm(Context context, Map<String, String> attributes) {
        RegistrationState state = SdkManager.getRegistrationHandler().getRegistrationState(context);
        // When not registered nothing is sent and the alarm is left running, so it tries again at
        // the next interval.
        if (RegistrationState.REGISTERED.equals(state)) {
            Logger.debug("EventsIntentService", "Events wakeful trigger was called", new String[]{"Evt", "Task"});
            EventSender.send(context);
            int version = Build.VERSION.SDK_INT;
            if (version >= Build.VERSION_CODES.LOLLIPOP) {
                Logger.debug("EventsIntentService", "Events service called on OS level " + version + ". Reverting to job", new String[]{"Evt", "Task"});
                SessionService.start(context, EventsJob.getJob(), null, false);
                // The alarm is cancelled only after the job has been started, so event sending is
                // not left without a trigger.
                new AlarmScheduler(context).cancelAlarm(context, this);
            }
        }
    }
}
