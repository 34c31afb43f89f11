/*
 * Checks geofence event queueing on top of LocationTestBase, whose answers[1] sets the reply to
 * the events endpoint. null gives a 500, as the first await notes, and an empty string gives a
 * success. Failed sends stay in the shared queue until a run of the queue job succeeds, and
 * repeated exits collapse to the last one.
 */
package app.geofence;

import static org.junit.Assert.*;

import app.sdk.support.PreferenceHelper;

import java.util.*;

import org.junit.*;

public class GeofenceEventsServiceTest extends LocationTestBase {
    @Test
    public void failedSendsStayQueuedAndTheQueueJobRetriesThem() throws Exception {
        answers[1] = null;
        GeofenceEventsService.queueAndSendEvent(context, "geofence", "g1", "enter");
        assertNotNull(await("/events")); // answered 500
        runJob(GeofenceEventsTaskService.class);
        assertNotNull(await("/events"));
        // After a failed retry the job is pending again with a latency of 60000 ms, and the event
        // is still queued.
        assertEquals(60000, pending(GeofenceEventsTaskService.class).getMinLatencyMillis());
        assertEquals(Arrays.asList("geofence enter g1"), events());

        answers[1] = "";
        runJob(GeofenceEventsTaskService.class);
        String sent = await("/events");
        assertTrue(sent, sent.startsWith("POST /3.0/apps/k1/users/u1/channels/c1/events {\"events\":[{\"type\":\"geofence\",\"name\":\"enter\"") && sent.contains("\"g1\""));
        // The queue can empty after the request is seen, so its count is polled for up to about 5
        // seconds.
        for (int i = 0; i < 100 && GeofenceTaskScheduler.getSharedQueue(context).count() > 0; i++) Thread.sleep(50);
        assertEquals(0, GeofenceTaskScheduler.getSharedQueue(context).count());
        assertTrue(events().isEmpty());
    }

    @Test
    public void pendingEventsKeepOnlyTheLastOfRepeatedExits() {
        PreferenceHelper.putString(context, "userId", null); // nothing is sent
        // enter, exit, exit leaves a single exit, so the earlier enter is dropped as well.
        for (String name : new String[]{"enter", "exit", "exit"}) GeofenceEventsService.queueAndSendEvent(context, "geofence", "g1", name);
        assertEquals(Arrays.asList("geofence exit g1"), events());
    }
}
