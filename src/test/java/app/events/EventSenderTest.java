/*
 * Runs event sending against a local HTTP server. The server gunzips each request body, queues
 * "method uri body" strings for the tests to poll, and answers with an adjustable status. setUp
 * registers a fresh SDK through registered(), which other tests use as well. runJob, also shared,
 * drives a scheduled job once through MceJobService the way JobScheduler would. The tests cover
 * queued events sent by the repeating events job, events kept after a server error and flushed
 * later, and recorders that send at once and report the result to a listener.
 */
package app.events;

import static co.ralbevio.mobile.push.sdk.messaging.fcm.FcmMessagingServiceTest.events;
import static org.junit.Assert.*;

import android.app.job.*;
import android.content.Context;

import app.event.*;
import app.mce.*;
import app.sdk.support.PreferenceHelper;
import app.sdk.support.SdkPreferences;
import app.state.AppStateTracker;
import attribute.*;
import co.ralbevio.mobile.push.sdk.db.StorageReset;
import co.ralbevio.mobile.push.sdk.job.MceJobService;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClient;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventSenderTest {
    /**
     * Filled on the server thread and read with poll and a timeout, so a request that never
     * arrives shows up as null instead of hanging the test.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * volatile because the test thread changes it while the server thread reads it for each
     * response; 202 lets the queue clear, and 500 makes the send fail.
     */
    private volatile int status = 202;
    private HttpServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), "UTF-8"));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        context = registered();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A fresh SDK registered as key1 / u1 / c1 with the server at http://localhost. */
    public static Context registered() {
        Context context = StorageReset.fresh();
        Endpoint.getInstance().setBaseUrl("http://localhost");
        PreferenceHelper.putString(context, "APP_KEY", "key1");
        PreferenceHelper.putString(context, "userId", "u1");
        PreferenceHelper.putString(context, "channelId", "c1");
        RegistrationClient.setRegistrationState(context, RegistrationState.REGISTERED);
        return context;
    }

    /**
     * Finds the pending job whose extras name jobClass under the key jobClass, or null when none
     * is scheduled.
     */
    private static JobInfo pending(JobScheduler scheduler, Class<?> jobClass) {
        return scheduler.getAllPendingJobs().stream().filter(j -> jobClass.getName().equals(j.getExtras().getString("jobClass"))).findFirst().orElse(null);
    }

    /** Runs the job's pending run through the job service as JobScheduler does; returns its next run. */
    public static JobInfo runJob(Context context, Class<?> jobClass) throws Exception {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        JobInfo job = pending(scheduler, jobClass), next = null;
        // The pending run is cancelled first, so the pending job found afterwards is the one this
        // run schedules and not the old one.
        scheduler.cancel(job.getId());
        // JobParameters is built directly with only the job id and extras set; every other
        // argument is null, zero or false.
        Robolectric.setupService(MceJobService.class).onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                null, null, 0, false, false, false, null, null, null));
        // Polls up to 200 times at 50 ms, about 10 seconds, for the rescheduled run; next stays
        // null if none appears.
        for (int i = 0; i < 200 && (next = pending(scheduler, jobClass)) == null; i++) Thread.sleep(50);
        return next;
    }

    @Test
    public void recordedEventsAreSentByTheEventsJobWhichRepeatsAtItsInterval() throws Exception {
        LocationEvent first = new LocationEvent("simpleNotification", "open", new Date(1000),
                Arrays.<Attribute>asList(new StringAttribute("k", "v")), "camp", "m1");
        LocationEvent state = new StateEvent("uiPushEnabled", new Date(2000), new ArrayList<Attribute>());
        // The first event goes through the static send without flushing and the second through the
        // SDK manager's sender. With a 60000 ms interval set, one run of the events job sends both
        // in one request and reschedules itself with that latency.
        EventSender.send(context, first, false);
        SdkManager.getEventSender().send(context, state);
        SdkPreferences.setEventsInterval(context, 60000);
        AppStateTracker.schedule(context, new EventsJob(), null);
        assertEquals(60000, runJob(context, EventsJob.class).getMinLatencyMillis());

        String request = requests.poll(10, TimeUnit.SECONDS);
        // The path carries the app key, user id and channel id that registered() stored.
        assertTrue(request, request.startsWith("POST /3.0/apps/key1/users/u1/channels/c1/events {\"events\":["));
        List<LocationEvent> sent = EventJson.fromJson(new JSONObject(request.substring(request.indexOf('{'))).getJSONArray("events"));
        assertEquals(first.toString(), sent.get(0).toString());
        assertEquals(state.toString(), sent.get(1).toString());
        // events() lists the stored events, so an empty string means nothing is left queued after
        // the send.
        assertEquals("", events(context));
    }

    @Test
    public void eventsStayQueuedUntilTheServerTakesThemAndAFlushSendsAtOnce() throws Exception {
        // With status 500 the direct send returns false after its request reaches the server, and
        // the stored listing still starts with the queued event a.
        status = 500;
        EventSender.send(context, new StateEvent("a", new Date(), null), false);
        assertFalse(EventSender.send(context));
        assertNotNull(requests.poll(5, TimeUnit.SECONDS));
        assertTrue(events(context).startsWith("application a"));
        status = 202;
        // Passing true flushes, so the next request carries both the still-queued a and the new b.
        EventSender.send(context, new StateEvent("b", new Date(), null), true);
        String request = requests.poll(10, TimeUnit.SECONDS);
        assertTrue(request, request.contains("\"name\":\"a\"") && request.contains("\"name\":\"b\""));
        // Removal from the store can lag behind the request, so the store is polled for up to
        // about 5 seconds.
        for (int i = 0; i < 100 && !events(context).isEmpty(); i++) Thread.sleep(50);
        assertEquals("", events(context));
    }

    @Test
    public void aRecorderSendsAtOnceAndReportsTheResult() throws Exception {
        List<String> results = new ArrayList<>();
        OperationListener<List<LocationEvent>> listener = new OperationListener<List<LocationEvent>>() {
            public void onSuccess(List<LocationEvent> e, OperationResult r) { results.add("ok"); }
            public void onFailure(List<LocationEvent> e, OperationResult r) { results.add("failed"); }
        };
        List<LocationEvent> events = Arrays.<LocationEvent>asList(new StateEvent("a", new Date(), null));
        // The first recorder sends while the user id is set. Clearing the user id makes the second
        // fail. Checked right after both calls, the listener results read ok then failed.
        SdkManager.createEventRecorder(true).sendEvents(context, events, listener);
        PreferenceHelper.putString(context, "userId", null);
        SdkManager.createEventRecorder(true).sendEvents(context, events, listener);
        assertEquals("[ok, failed]", results.toString());
        assertTrue(requests.poll(5, TimeUnit.SECONDS).contains("\"name\":\"a\""));
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS)); // none without a user id
        // Events handed to a recorder leave nothing behind in the store, whether they were sent or
        // failed.
        assertEquals("", events(context));
    }
}
