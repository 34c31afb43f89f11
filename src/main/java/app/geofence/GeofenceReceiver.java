package app.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.GeofencingEvent;

import app.log.Logger;

/**
 * Receives the Play services geofencing events of the fences GeofenceManager registered. Enter,
 * dwell and exit are detected on the device, so the triggering location goes through the same
 * update path as a fused location fix.
 */
public class GeofenceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		// A missing or failed event is logged and dropped.
		if (event == null || event.hasError()) {
			Logger.error("@Location.@GeofenceReceiver", "Geofencing event error: " + (event != null ? event.getErrorCode() : "no event"), "Loc", "Geo");
			return;
		}
		Location location = event.getTriggeringLocation();
		Logger.debug("@Location.@GeofenceReceiver", "Received geofencing event " + event.getGeofenceTransition() + " at " + location, "Loc", "Geo");
		// Only the triggering location is used, not the transition; it is ignored when absent or
		// while locations are disabled.
		if (location != null && LocationPreferences.isLocationsEnabled(context)) {
			new GeofenceBroadcastReceiver().handleLocationUpdate(context, location);
		}
	}
}
