/*
 * Queue job that runs the pending geofence events task when its alarm fires. It uses the same
 * shared queue as GeofenceEventsService through GeofenceTaskScheduler and applies its own copy of
 * the back-off steps. On each run it sends all pending events through
 * GeofenceEventsService.sendQueuedEvents, but only while the SDK registration state is REGISTERED;
 * otherwise it reports failure without sending.
 */
package app.geofence;

import android.content.Context;

import java.util.Map;

import app.alarm.QueueAlarmListener;
import app.alarm.QueueJob;
import app.backoff.BackOffPolicy;
import app.log.Logger;
import app.mce.RegistrationState;
import app.mce.SdkManager;
import app.taskqueue.TaskQueueManager;

public class GeofenceEventsTaskService extends QueueJob {

	/**
	 * Same name and steps as the policy in GeofenceEventsService.
	 */
	private class TaskBackOffPolicy extends BackOffPolicy
	{
		TaskBackOffPolicy(Context context) {
			super(context);
		}

		@Override
		public long[] getIntervals() {
			return new long[]{1,1,1,2,5,10,20}; 
		}

		@Override
		public String getName() {
			return "GeofenceUbBackOff";
		}
	}
	
	@Override
	protected BackOffPolicy getBackoffPolicy(Context context) {
		return new TaskBackOffPolicy(context);
	}

	@Override
	public TaskQueueManager getQueueRepository(Context context) {
		return new GeofenceTaskScheduler(context);
	}

	@Override
	public QueueAlarmListener.QueueResult createRequest(Context context, Map<String, String> trigger) {
		Logger.verbose("@Location.@IntentService.@Events", "onQueueTrigger was called", "Loc", "Evt", "Task");
		
		RegistrationState state = SdkManager.getRegistrationHandler().getRegistrationState(context);
		
		if (RegistrationState.REGISTERED.equals(state)) {
			return GeofenceEventsService.sendQueuedEvents(context, trigger);
		}
		else {
			Logger.debug("@Location.@IntentService.@Events", "Location events onQueueTrigger was aborted - sdk state is not registered", "Loc", "Evt", "Task");
			return new QueueAlarmListener.QueueResult(false);
		}
	}
}
