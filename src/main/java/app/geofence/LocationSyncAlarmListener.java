/*
 * Schedules and runs the periodic location sync. setAlarm registers an inexact repeating wakeup
 * alarm at the stored sync interval when locations are enabled, and handleAlarm runs the sync once
 * the app is registered. On API 21 and later the alarm hands over to LocationSyncJob and cancels
 * itself, so the job drives later syncs. runLocationSync, shared with the job, starts the beacon
 * scanner when beacons are tracked and then requests location updates.
 */
package app.geofence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.util.Map;

import app.alarm.AlarmScheduler;
import app.alarm.QueueAlarmBase;
import app.config.AppInfo;
import app.log.Logger;
import app.mce.RegistrationState;
import app.mce.SdkManager;
import scanner.BeaconScanSettings;
import scanner.BluetoothScanService;
import app.session.SessionService;

/**
 * Implements background service that periodically sync locations data
 */

public class LocationSyncAlarmListener extends QueueAlarmBase {

    public LocationSyncAlarmListener() {
        super(LocationSyncAlarmListener.class.getName());
    }

    @Override
    public long getMaxAge(Context context) {
        return LocationPreferences.getSyncInterval(context);
    }

    @Override
    public void setAlarm(Context context, AlarmManager alarmMgr, PendingIntent alarmIntent, boolean firstAlarm) {
        if (LocationPreferences.isLocationsEnabled(context)) {
            long sync = LocationPreferences.getSyncInterval(context);

            // The first alarm is due at once. Elapsed-realtime timing keeps it independent of
            // wall-clock changes and lets it wake the device.
            alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
                    .elapsedRealtime(), sync, alarmIntent);
            Logger.debug("@Location.@ServerSync.@AlarmListener", "Location sync service was scheduled with interval " + sync, "Loc", "Task");
        }
    }

    @Override
    public Class getReceiverClass(Context context) {
        return LocationSyncJob.class;
    }

    @Override
    public void handleAlarm(Context context, Map<String, String> payload) {
        RegistrationState state = SdkManager.getRegistrationHandler().getRegistrationState(context);
        // When the app is not registered, both the sync and the handover are skipped, so the
        // repeating alarm stays scheduled.
        if (RegistrationState.REGISTERED.equals(state)) {
            runLocationSync(context);

            // The sync has already run once here, before the job is started and the alarm
            // cancelled.
            if (Build.VERSION.SDK_INT >= 21) {
                Logger.debug("@Location.@ServerSync.@AlarmListener", "Location sync service called on OS level " + Build.VERSION.SDK_INT + ". Reverting to job", "Loc", "Task");
                SessionService.start(context, LocationSyncJob.getLocationSyncJob(), null, false);

                (new AlarmScheduler(context)).cancelAlarm(context, this);
            }
        }
    }

    static void runLocationSync(Context context) {
        Logger.verbose("@Location.@ServerSync.@AlarmListener", "Location responsiveness service called [" + LocationPreferences.isLocationsEnabled(context) + "]", "Loc");
        if (LocationPreferences.isLocationsEnabled(context)) {
            Logger.verbose("@Location.@ServerSync.@AlarmListener", "Location responsiveness service called", "Loc");

            AppInfo appInfo = SdkManager.getRegistrationHandler().getAppInfo(context);
            // With no channel id yet, the method returns before loading state or starting
            // anything.
            if (appInfo.getChannelId() == null) {
                return;
            }

            // Re-reads the preference, so the else branch runs only if the value changed since the
            // check above.
            if (LocationPreferences.isLocationsEnabled(context)) {
                Logger.verbose("@Location.@ServerSync.@AlarmListener", "Locations are enabled. Initializing locations support", "Loc");

                LocationPreferences.LocationsState locationsState = LocationPreferences.loadLocationsState(context);
                Logger.debug("@Location.@ServerSync.@AlarmListener", "@Location tracked beacons on start are: " + locationsState.getTrackedIBeacons(), "Loc");
                // The scanner starts only when the persisted state lists tracked beacons and
                // beacon scanning is enabled.
                if (!locationsState.getTrackedIBeacons().isEmpty() && BeaconScanSettings.isIBeaconsEnabled(context)) {
                    Logger.verbose("@Location.@ServerSync.@AlarmListener", "iBeacons found. Initializing bluetooth scanner", "Loc");
                    BluetoothScanService.startScanner(context);
                } else {
                    Logger.verbose("@Location.@ServerSync.@AlarmListener", "iBeacons not found.", "Loc");
                }

                // Passing false defers to the stored enabled flag, which is true at this point.
                LocationRetrieveService.startLocationUpdates(context, false);

            } else {
                Logger.verbose("@Location.@ServerSync.@AlarmListener", "Locations are disabled.", "Loc");
            }

        }
    }

}
