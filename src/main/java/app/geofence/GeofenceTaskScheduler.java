package app.geofence;

import android.content.Context;

import app.taskqueue.TaskQueueManager;

public class GeofenceTaskScheduler extends TaskQueueManager {
	
	/**
	 * One LocationEventsQueue is shared by every scheduler; getSharedQueue is synchronized so
	 * concurrent first calls create only one.
	 */
	private static LocationEventsQueue sharedQueue;
	
	public GeofenceTaskScheduler(Context context) {
		super(context, getSharedQueue(context));
	}

	public static final synchronized LocationEventsQueue getSharedQueue(Context context) {
		if (sharedQueue == null) {
			sharedQueue = new LocationEventsQueue(context);
		}
		return sharedQueue;
	}
}
