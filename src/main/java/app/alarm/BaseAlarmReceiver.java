/*
 * BroadcastReceiver that every alarm PendingIntent from AbstractAlarmScheduler targets. A static
 * registry maps listener class names to shared listener instances. findListener resolves names
 * both from intents and from the stored list. On boot it asks AlarmScheduler to restore all stored
 * alarms. Otherwise it stamps the last-alarm time, decodes the alarm extra and calls the
 * listener's onAlarm. Nothing runs unless a server base URL is configured, except for listeners
 * whose names start with the testing package prefix.
 */
package app.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.attributes.AttributesQueueConsumer;
import co.ralbevio.mobile.push.sdk.events.EventsAlarmListener;
import co.ralbevio.mobile.push.sdk.registration.PhoneHomeIntentService;
import co.ralbevio.mobile.push.sdk.registration.RegistrationIntentService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.geofence.GeofenceEventsService;
import app.geofence.LocationSyncAlarmListener;
import inbox.InboxUpdater;
import app.log.Logger;
import app.mce.Endpoint;
import app.session.ServiceComponent;

/**
 * Receives the alarms intents from the ALARM MANAGER and notifies the
 * appropriate Alarm Listeners
 */
public class BaseAlarmReceiver extends BroadcastReceiver {

    /**
     * Built once when the class loads. Only names in this map can be fired or restored. One
     * instance per class receives every alarm, so any state a listener keeps lasts across alarms
     * within the process.
     */
    private static final Map<String, AlarmListener> LISTENERS = new HashMap<String, AlarmListener>();

    static {
        LISTENERS.put(EventsAlarmListener.class.getName(), new EventsAlarmListener());
        LISTENERS.put(AttributesQueueConsumer.class.getName(), new AttributesQueueConsumer());
        LISTENERS.put(InboxUpdater.class.getName(), new InboxUpdater());
        LISTENERS.put(GeofenceEventsService.class.getName(), new GeofenceEventsService());
        LISTENERS.put(LocationSyncAlarmListener.class.getName(), new LocationSyncAlarmListener());
        LISTENERS.put(PhoneHomeIntentService.class.getName(), new PhoneHomeIntentService());
        LISTENERS.put(RegistrationIntentService.class.getName(), new RegistrationIntentService());
        LISTENERS.put(ServiceComponent.class.getName(), new ServiceComponent());
    }

    /**
     * Clears the whole preferences file, including every "_lastAlarm" stamp, so the next
     * scheduleAlarm for each listener sees 0 and schedules without checking max age.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences sp = context
                .getSharedPreferences(
                        "co.ralbevio.mobile.push.WakefulIntentService", Context.MODE_PRIVATE);

        sp.edit().clear().commit();
    }

    /**
     * Returns null for a null name, for a name not in the registry, or when NoClassDefFoundError
     * is raised.
     */
    public static AlarmListener findListener(String listenerName) {
        try {
            if(listenerName != null) {
                AlarmListener listener = LISTENERS.get(listenerName);

                Logger.debug("BaseAlarmReceiver", "Found listener: " + listener +" for " + listenerName);

                return listener;
            }else {
                Logger.error("BaseAlarmReceiver", "listenerName is null");
            }
        }catch (java.lang.NoClassDefFoundError e) {
            //Ignore
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String listenerName = null;
        // The listener name is read only when the intent has extras. Boot intents carry no name,
        // so they get through the gate only when the base URL is set.
        Bundle extras = intent.getExtras();
        if(extras != null) {
            listenerName = intent.getStringExtra("listenerName");
        }

        //Testing listeners run even without a configured server url
        if((listenerName != null && listenerName.startsWith("co.ralbevio.mobile.push.sdk.testing")) ||
                Endpoint.getInstance().getBaseUrl() != null) {

            String action = intent.getAction();

            Logger.debug("BaseAlarmReceiver", "got intent");
            if(intent.getExtras() != null) {
                Logger.debug("BaseAlarmReceiver", "extras: "+intent.getExtras().keySet());
            }else {
                Logger.debug("BaseAlarmReceiver", "extras: null");
            }

            if(action != null && action.equals("android.intent.action.BOOT_COMPLETED")) {
                //Boot complete
                Logger.logEvent(
                        Logger.LogEvent.DEVICE_BOOT_COMPLETE,
                        "");
                //Reschedule all alarms
                AlarmScheduler alarmScheduler = new AlarmScheduler(context);
                // Forced, so the max-age check is skipped. On API 21 and above ensureAlive returns
                // without scheduling anything.
                alarmScheduler.ensureAlive(true);
            }else {

                try {
                    // A null name makes findListener log an error and return null, so the alarm is
                    // dropped.
                    AlarmListener listener = findListener(listenerName);

                    if (listener != null) {
                        SharedPreferences sp = context
                                .getSharedPreferences(
                                        "co.ralbevio.mobile.push.WakefulIntentService", Context.MODE_PRIVATE);

                        // The firing time is stored under the same key scheduleAlarm checks, so
                        // the max-age window now counts from this firing.
                        long time = System.currentTimeMillis();
                        sp.edit()
                                .putLong(listener.getClass().getName() + "_lastAlarm",
                                        time).commit();

                        Map<String, String> extraMap = null;

                        // With no "alarmExtra", onAlarm receives null. Example: {"id":"7"} becomes
                        // {id=7}. Malformed JSON leaves the map null, and a failure partway
                        // through leaves the entries copied so far.
                        if (intent.hasExtra("alarmExtra")) {
                            try {
                                JSONObject extra = new JSONObject(intent.getStringExtra("alarmExtra"));
                                extraMap = new HashMap<>();
                                for (Iterator keys = extra.keys(); keys.hasNext(); ) {
                                    String key = (String) keys.next();
                                    extraMap.put(key, extra.getString(key));
                                }
                            } catch (JSONException e) {
                                Logger.error("BaseAlarmReceiver", "Error occured while reading alarm extra from the alarm intent.", e);
                            }
                        }

                        Logger.debug("BaseAlarmReceiver", "Alarm called "+listener + " " + intent.getStringExtra("alarmExtra"));
                        listener.onAlarm(context, extraMap);
                    }
                }catch(Throwable t) {
                    // Any throwable from lookup or from the listener is logged here and does not
                    // leave onReceive.
                    Logger.error("BaseAlarmReceiver", "Unexpected error", t);
                }
            }
        }else {
            Logger.debug("BaseAlarmReceiver", "Server url not configured. Quiting alarm");
        }
    }
}
