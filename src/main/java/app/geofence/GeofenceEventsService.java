/*
 * Sends geofence location events to the server, trying right away and falling back to a queued
 * task with back-off. queueAndSendEvent appends an event to the LocationEventStore, starts a
 * thread that calls sendQueuedEvents, and adds a task to the shared geofence task queue. The alarm
 * for that task is delivered to GeofenceEventsTaskService, which also ends in sendQueuedEvents.
 * Every send reads all pending events under eventsLock, so the thread and the task never send
 * concurrently. A successful send clears the store and broadcasts each event to the SDK.
 */
package app.geofence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.alarm.QueueAlarmListener;
import app.backoff.BackOffPolicy;
import app.event.LocationEvent;
import app.event.EventJson;
import app.events.EventSender;
import app.log.Logger;
import app.messaging2.MessagingManager;
import app.mce.OperationResult;
import app.mce.RegistrationState;
import app.mce.SdkEventType;
import app.mce.SdkManager;
import app.taskqueue.TaskQueueManager;
import attribute.Attribute;
import attribute.StringAttribute;

/**
 * Queues geofence events and sends them to the server
 */
public class GeofenceEventsService extends QueueAlarmListener {

	/**
	 * Serializes adding to and sending from the event store across the immediate thread, alarm
	 * tasks and direct callers.
	 */
	private static final Object eventsLock = new Object();

	/**
	 * Back-off steps used for retries of the queued task; GeofenceEventsTaskService declares the
	 * same name and steps.
	 */
	private static class EventsBackOffPolicy extends BackOffPolicy
	{
		
		EventsBackOffPolicy(Context context) {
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

	
	public GeofenceEventsService() {
		super(GeofenceEventsService.class.getName());
	}

	/**
	 * Broadcasts the sent location event to the SDK
	 */
	public static void sendLocationEvent(Context context, LocationEvent geofenceEvent) {
		// Wraps the single event in a JSON array under the events extra; any failure is logged and
		// the broadcast is skipped.
		try {
			Bundle bundle = new Bundle();
			
			bundle.putString("co.ralbevio.mobile.push.sdk.EVENTS", EventJson.toJsonArray(new LocationEvent[]{geofenceEvent}).toString());
			
			MessagingManager.broadcastFeedback(context, SdkEventType.SEND_EVENTS, bundle, null);
		} catch(Exception ex) {
			Logger.error("@Location.@IntentService.@Events", "Failed to broadcast send location event event", ex, "Loc", "Geo");
		}
	}

	/**
	 * The location id travels as the only string attribute, type and name become the event's type
	 * and name, and ts is read as epoch milliseconds.
	 */
	private static LocationEvent createLocationEvent(String locationType, String locationId, String geofenceEventName, long ts) {
		// add location id attribute
		Attribute attribute = new StringAttribute(
				"locationId",
				locationId
		);
		List<Attribute> attributes = new LinkedList<Attribute>();
		attributes.add(attribute);

		return new LocationEvent(
				locationType,
				geofenceEventName,
				new Date(ts),
				attributes,
				null,
				null
		);
	}

	/**
	 * Rebuilds an event from a queue trigger and returns null unless locationId, locationType,
	 * name and timestamp are all present and timestamp parses as a long. For example, a timestamp
	 * of abc fails Long.parseLong and yields null, and so does the empty map used by
	 * queueAndSendEvent.
	 */
	public static LocationEvent parseLocationEvent(Map<String,String> queueTriggerBundle) {
		if (queueTriggerBundle == null) { return null; }
		
		// check if the event is in the trigger bundle
		if (queueTriggerBundle.containsKey("locationId")) {
			String locationId = queueTriggerBundle.get("locationId");
			String locationType = queueTriggerBundle.get("locationType");
			String locationEvent = queueTriggerBundle.get("name");
			String eventTs = queueTriggerBundle.get("timestamp");
			//sanity check
			if (locationType == null || locationId == null || locationEvent == null || eventTs == null) return null;
			else
			{
				try {
					long eventTimestamp = Long.parseLong(eventTs);
					Logger.verbose("@Location.@IntentService.@Events", "queue trigger: name = " + locationEvent + " , id = " + locationId + ", timstamp = " + eventTimestamp, "Loc", "Geo");
					return createLocationEvent(locationType, locationId, locationEvent, eventTimestamp);
				} catch(Exception ex) {
					Logger.error("@Location.@IntentService.@Events", "Failed to parse timestamp", ex, "Loc", "Geo");
					return null;
				}
			}
		}
		return null;
	}

    /**
     * Sends every pending event, plus any event rebuilt from the trigger, in one batch. An empty
     * batch counts as success without contacting the server. On failure the store is left
     * untouched, so the next attempt resends the same events, and false is returned to the caller.
     */
    public static QueueResult sendQueuedEvents(Context context, Map<String,String> trigger) {
		//NOTE: sending can be done in different threads or from different alarms
		synchronized (eventsLock) {
			LocationPreferences.LocationEventStore eventStore = LocationPreferences.getEventStore(context);
			List<LocationEvent> events = eventStore.getPendingEvents();

			LocationEvent newEvent = parseLocationEvent(trigger);
			if (newEvent != null) {
				events.add(newEvent);
			}

			boolean success = true;
			if (!events.isEmpty()) {
				try {
					Logger.debug("@Location.@IntentService.@Events", "Trying to send location events: " + events, "Loc", "Geo");
					OperationResult result = EventSender.send(context, events);
					if (result.isSuccess()) {
						Logger.debug("@Location.@IntentService.@Events", "Successful send of location events: " + events, "Loc", "Geo");
						// update events time stamp
						eventStore.clearEvents(context);
						//notify SDK
						for (LocationEvent event : events) {
							// Feedback is broadcast only after the store is cleared, one broadcast
							// per sent event.
							sendLocationEvent(context, event);
						}
					} else {
						success = false;
						if (result.getThrowable() != null) {
							Logger.error("@Location.@IntentService.@Events", "Failed to send location events " + result.getErrorMessage(), result.getThrowable(), "Loc", "Geo");
						} else {
							// Server details are appended only when error info exists, in the form
							// " [code, response, message]".
							String info = "";
							if (result.getErrorInfo() != null) {
								info = " [" + result.getErrorInfo().getCode()
										+ ", " + result.getErrorInfo().getServerResponse()
										+ ", " + result.getErrorInfo().getResponseMessage()
										+ "]";
							}
							Logger.error("@Location.@IntentService.@Events", "Failed to send location events " + result.getErrorMessage() + info, "Loc", "Geo");
						}
					}
				} catch(Exception ex) {
					Logger.error("@Location.@IntentService.@Events", "Failed to send location event", ex, "Loc", "Geo");
					success = false;
				}
			}
			return new QueueResult(success);
		}
	}

	/**
	 * Holding eventsLock here means the thread started below blocks in sendQueuedEvents until this
	 * event has been stored and the task queued.
	 */
	public static void queueAndSendEvent(Context context, String locationType, String locationId, String geofenceEventName) {
		synchronized (eventsLock) {
			LocationEvent event = createLocationEvent(locationType, locationId, geofenceEventName, System.currentTimeMillis());
			LocationPreferences.getEventStore(context).addEvent(context, event);
			// The trigger map stays empty, so the queued task sends whatever is pending rather
			// than carrying its own event; parseLocationEvent returns null for it.
			Map<String,String> extras = new HashMap<String, String>();

			//try send in thread first
			sendQueuedEventsInThread(context);

			// also queue a task that sends all pending events with backoff
			try {
				GeofenceTaskScheduler queueRepository = new GeofenceTaskScheduler(context);
				QueueAlarmListener geofenceEventsService = new GeofenceEventsService();
				queueRepository.addTask(geofenceEventsService, extras);
			} catch (Throwable e) {
				Logger.debug("@Location.@IntentService.@Events", geofenceEventName + " event for location " + locationId + " send failed. Error is: " + e + ". Initiating backoff plan...", "Loc", "Geo");
				GeofenceTaskScheduler queueRepository = new GeofenceTaskScheduler(context);
				QueueAlarmListener geofenceEventsService = new GeofenceEventsService();
				queueRepository.addTask(geofenceEventsService, extras);
			}
		}
	}

	/**
	 * Fire-and-forget attempt on a new thread with an empty trigger; exceptions are logged at
	 * debug level and nothing is retried from here, leaving retries to the queued task.
	 */
	public static void sendQueuedEventsInThread(final Context context) {
		final Map<String, String> map = new HashMap<String, String>();

		Thread thread = new Thread() {
			public void run () {
				try {
					Logger.debug("@Location.@IntentService.@Events", "Trying to send location events in a threaded task", "Loc", "Geo");
					sendQueuedEvents(context, map);
				}
				catch (Exception e) {
					Logger.debug("@Location.@IntentService.@Events", "Failed to send location events in a threaded task", e, "Loc", "Geo");
				}
			}
		};

		thread.start();
	}

	@Override
	public void setAlarm(Context context, AlarmManager alarmManager, PendingIntent pendingIntent, boolean immediately) {
		// When immediately is set the delay is 0; otherwise it comes from the back-off policy
		// through getBackoff.
		long interval = (immediately) ? 0 : getBackoff(context);
		// ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so wall-clock changes do
		// not shift the retry.
		alarmManager.set(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + interval,
				pendingIntent
		);
		Logger.verbose("@Location.@IntentService.@Events", "scheduled with interval " + interval, "Loc", "Geo", "Task");
	}

	@Override
	public Class getReceiverClass(Context context) {
		// Alarm broadcasts for this queue are delivered to GeofenceEventsTaskService.
		return GeofenceEventsTaskService.class;
	}
	
	@Override
	protected BackOffPolicy getBackoffPolicy(Context context) {
		return new EventsBackOffPolicy(context);
	}

	@Override
	public TaskQueueManager getQueueRepository(Context context) {
		return new GeofenceTaskScheduler(context);
	}

	@Override
	public QueueResult createRequest(
    	Context context,
    	Map<String,String> trigger) {
		
		RegistrationState state = SdkManager.getRegistrationHandler().getRegistrationState(context);
		
		// Events are only sent while the SDK is registered; otherwise a failed result is returned
		// and nothing is sent.
		if (RegistrationState.REGISTERED.equals(state)) {
			Logger.verbose("@Location.@IntentService.@Events", "onQueueTrigger was called", "Loc", "Geo", "Task");
			return sendQueuedEvents(context, trigger);
		}
		else {
			return new QueueResult(false);
		}		
	}
}
