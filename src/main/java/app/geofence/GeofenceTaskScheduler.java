package app.geofence;

import android.content.Context;

import app.taskqueue.TaskQueueManager;

public class GeofenceTaskScheduler extends TaskQueueManager {
	
	/**
	 * One LocationEventsQueue is shared by every scheduler; getSharedPolicy is synchronized so
	 * concurrent first calls create only one.
	 */
	private static LocationEventsQueue sharedPolicy;
	
	public GeofenceTaskScheduler(Context context) {
		super(context, getSharedPolicy(context));
	}

	public static final synchronized LocationEventsQueue getSharedPolicy(Context context) {
		if (sharedPolicy == null) {
			sharedPolicy = new LocationEventsQueue(context);
		}
		return sharedPolicy;
	}
}
