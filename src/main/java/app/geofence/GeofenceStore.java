package app.geofence;

import android.content.Context;
import android.location.Location;

import java.util.Collections;
import java.util.List;

import app.log.Logger;
import app.session.SessionService;

/**
 * Process-wide store of the geofence entries, persisted with LocationPreferences after every
 * change; it also schedules the periodic location sync.
 */
public class GeofenceStore {
	private static GeofenceStore instance;

	private final Context context;

	/**
	 * Changed in place only (never added to or removed from while a caller iterates it), apart from
	 * new entries added by updateGeofence.
	 */
	final List<GeofenceEntry> entries;

	private Location lastLocation;

	private GeofenceStore(Context context) {
		// Keeps the application context so the singleton does not hold a shorter-lived one.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		entries = LocationPreferences.loadGeofenceStates(this.context);
	}

	/**
	 * The first caller's context builds the store; contexts passed later are ignored.
	 */
	public static synchronized GeofenceStore getInstance(Context context) {
		if (instance == null) {
			instance = new GeofenceStore(context);
		}
		return instance;
	}

	/**
	 * Returns the shared store with its entries reloaded from the preferences.
	 */
	public static GeofenceStore load(Context context) {
		GeofenceStore geofenceStore = getInstance(context);
		synchronized (geofenceStore) {
			// Refilled in place under the store lock, so holders of the list see the reload.
			geofenceStore.entries.clear();
			geofenceStore.entries.addAll(LocationPreferences.loadGeofenceStates(geofenceStore.context));
		}
		return geofenceStore;
	}

	public synchronized GeofenceEntry getGeofence(String id) {
		for (GeofenceEntry entry : entries) {
			if (entry.getId().equals(id)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Sets the flags of the entry; an unknown id that becomes active gets a new entry built from the
	 * stored location.
	 */
	public synchronized void updateGeofence(String id, boolean active, boolean onDevice) {
		GeofenceEntry entry = getGeofence(id);
		if (entry == null) {
			// An unknown id being deactivated needs no entry.
			if (!active) {
				return;
			}
			List<Geofence> locations = LocationManager.getLocationsByIds(context, Collections.singleton(id));
			if (locations.isEmpty()) {
				Logger.debug("@Location.@GeofenceStore", "No location found for geofence " + id, "Loc", "Geo");
				return;
			}
			Geofence location = locations.get(0);
			// A new entry starts outside and not dwelled.
			entry = new GeofenceEntry(id, location.getLatitude(), location.getLongitude(), location.getRadius(), location.getLoiterDelay(), false, false, active);
			entries.add(entry);
		}
		entry.setActive(active);
		entry.setOnDevice(onDevice);
		// Saved after every change so the preferences match memory.
		LocationPreferences.saveGeofenceStates(context, entries);
	}

	/**
	 * Entering starts the dwell clock if it is not running; leaving clears the dwell state.
	 */
	public synchronized void setInside(String id, boolean inside) {
		GeofenceEntry entry = getGeofence(id);
		if (entry != null) {
			entry.setEntered(inside);
			if (inside) {
				// A repeated enter keeps the first time, so dwell is measured from the first
				// entry.
				if (entry.getEnterTime() == -1) {
					entry.setEnterTime(System.currentTimeMillis());
				}
			} else {
				// Leaving clears the dwell, so the next entry can dwell again.
				entry.setDwelled(false);
				entry.setEnterTime(-1);
			}
			LocationPreferences.saveGeofenceStates(context, entries);
		}
	}

	public synchronized void markDwelled(String id) {
		GeofenceEntry entry = getGeofence(id);
		if (entry != null) {
			entry.setDwelled(true);
			LocationPreferences.saveGeofenceStates(context, entries);
		}
	}

	public synchronized void updateLastLocation(Location location) {
		lastLocation = location;
	}

	/**
	 * Schedules the periodic location sync while locations are enabled.
	 */
	public void schedule() {
		if (LocationPreferences.isLocationsEnabled(context)) {
			Logger.debug("@Location.@GeofenceStore", "Scheduling location sync", "Loc", "Task");
			// Nothing is scheduled while locations are disabled, and nothing is cancelled here.
			SessionService.start(context, LocationSyncJob.getLocationSyncJob(), null, false);
		}
	}
}
