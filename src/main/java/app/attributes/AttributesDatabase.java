/*
 * Task queue manager for attribute operations. Every instance shares one process-wide
 * AttributesQueue store, which getInstance creates on first use under the class lock.
 */
package app.attributes;

import android.content.Context;

import app.taskqueue.TaskQueueManager;

public class AttributesDatabase extends TaskQueueManager {
	private static AttributesQueue instance;

	public AttributesDatabase(Context context) {
		super(context, getInstance(context));
	}

	public static final synchronized AttributesQueue getInstance(Context context) {
		if (instance == null) {
			instance = new AttributesQueue(context);
		}
		return instance;
	}
}
