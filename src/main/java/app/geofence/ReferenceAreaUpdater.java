/*
 * Process-wide singleton that, under GeofenceManager's update lock, asks Play services to remove
 * the fences registered with the GeofenceReceiver broadcast, then marks each stored geofence entry
 * inactive and not on the device.
 */
package app.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;

import java.util.ArrayList;
import java.util.List;

import app.log.Logger;

/**
 * Retires the geofences of the old reference area when a new one is created: every fence
 * registered with Play services is removed and every entry becomes inactive.
 */
public class ReferenceAreaUpdater {
	private static ReferenceAreaUpdater instance;

	/**
	 * Uses the application context when there is one, so the singleton does not hold on to a
	 * shorter-lived context.
	 */
	private final Context context;

	private ReferenceAreaUpdater(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized ReferenceAreaUpdater getInstance(Context context) {
		if (instance == null) {
			instance = new ReferenceAreaUpdater(context);
		}
		return instance;
	}

	public void update() {
		// Taken so this runs exclusively with any other code that holds the same lock.
		synchronized (GeofenceManager.updateLock) {
			Logger.debug("@Location.@ReferenceArea", "Removing the geofences of the old reference area", "Loc", "Geo");
			// Same PendingIntent as GeofenceManager registers the fences with.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, GeofenceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
			// Removal is asynchronous; a failure is only logged, and the entries below are updated
			// without waiting for the result.
			LocationServices.getGeofencingClient(context).removeGeofences(pendingIntent)
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							Logger.error("@Location.@ReferenceArea", "Failed to remove the old geofences", e, "Loc", "Geo");
						}
					});
			GeofenceStore geofenceStore = GeofenceStore.getInstance(context);
			// Ids are copied under the store lock, then each is updated through updateGeofence,
			// which takes the store lock itself and saves all entries on every call.
			List<String> ids = new ArrayList<String>();
			synchronized (geofenceStore) {
				for (GeofenceEntry entry : geofenceStore.entries) {
					ids.add(entry.getId());
				}
			}
			for (String id : ids) {
				// For a known id this only clears active and onDevice; an unknown id is ignored
				// because active is false.
				geofenceStore.updateGeofence(id, false, false);
			}
		}
	}
}
