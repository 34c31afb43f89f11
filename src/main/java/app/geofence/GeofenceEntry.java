package app.geofence;

import android.content.Context;

import scanner.ScanLocationCallback;

/**
 * Device-side state of one geofence region: entered/dwelled flags, whether it is tracked (active)
 * and registered with Play services (onDevice), and the enter time (-1 = none).
 */
public class GeofenceEntry extends BaseGeofence {
	private boolean entered;
	private boolean dwelled;
	private boolean active;
	private boolean onDevice;
	/**
	 * -1 means no enter time; setInside sets it on entry and resets it on exit.
	 */
	private long enterTime = -1;

	public GeofenceEntry(String id, float latitude, float longitude, int radius, int dwellTime, boolean entered, boolean dwelled, boolean active) {
		super(id, latitude, longitude, radius, dwellTime);
		this.entered = entered;
		this.dwelled = dwelled;
		this.active = active;
	}

	/**
	 * Persists the in-memory region state: the geofence entries and the beacon regions.
	 */
	public static void flush(Context context) {
		GeofenceStore geofenceStore = GeofenceStore.getInstance(context);
		// Holds the store lock so the entries do not change while they are saved.
		synchronized (geofenceStore) {
			LocationPreferences.saveGeofenceStates(context, geofenceStore.entries);
		}
		// Beacon region state is saved outside the store lock.
		ScanLocationCallback.saveState(context);
	}

	public boolean isEntered() {
		return entered;
	}

	/**
	 * Package-private so that changes go through GeofenceStore, which saves the entries after each
	 * one.
	 */
	void setEntered(boolean entered) {
		this.entered = entered;
	}

	public boolean isDwelled() {
		return dwelled;
	}

	void setDwelled(boolean dwelled) {
		this.dwelled = dwelled;
	}

	public boolean isActive() {
		return active;
	}

	void setActive(boolean active) {
		this.active = active;
	}

	public boolean isOnDevice() {
		return onDevice;
	}

	public void setOnDevice(boolean onDevice) {
		this.onDevice = onDevice;
	}

	public long getEnterTime() {
		return enterTime;
	}

	public void setEnterTime(long enterTime) {
		this.enterTime = enterTime;
	}

	@Override
	public String toString() {
		return super.toString() + " entered: " + entered + " dwelled: " + dwelled + " active: " + active + " onDevice: " + onDevice + " enterTime: " + enterTime;
	}
}
