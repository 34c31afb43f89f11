/*
 * Sets up a running, registered SDK around each location test and gives the tests helpers to
 * observe it. Each test gets an in-process HTTP server on localhost port 80 that gunzips and
 * queues every request and answers with the status chosen in answers. Location singletons are
 * cleared and the SDK's static flags and stored registration are preset before any test code runs.
 * Tests then drive work through pending(), runJob() and location(), and read the results back with
 * await() and events(). setUpLocation() must run before any helper, and stopServer() frees the
 * port for the next test.
 */
package app.geofence;

import android.app.job.*;
import android.content.Context;
import android.location.Location;

import app.event.LocationEvent;
import app.mce.*;
import app.sdk.support.PreferenceHelper;
import app.sdk.support.SdkPreferences;
import app.visit.LocationDatabase;
import co.ralbevio.mobile.push.sdk.db.StorageReset;
import co.ralbevio.mobile.push.sdk.job.MceJobService;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClient;
import scanner.ScanLocationCallback;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.GZIPInputStream;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Location tests: empty location singletons, a started and registered SDK, the server stand-in on localhost:80, jobs run as JobScheduler runs them. */
@RunWith(RobolectricTestRunner.class)
public abstract class LocationTestBase {
    protected final BlockingQueue<String> requests = new LinkedBlockingQueue<>(); // "METHOD path body"
    /**
     * Index 0 answers any request whose path contains "/locations"; index 1 answers every other
     * request. A non-empty string is sent as the body with status 200.
     */
    protected final String[] answers = {null, ""}; // to location syncs, to events: "" = 202, null = 500
    protected Context context;
    private HttpServer server;

    @Before
    public void setUpLocation() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
        server.createContext("/", exchange -> {
            // Every request body is read through GZIPInputStream, so an uncompressed body makes
            // the handler throw and leaves the request unqueued.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), "UTF-8"));
            String answer = answers[exchange.getRequestURI().getPath().contains("/locations") ? 0 : 1];
            byte[] body = (answer == null ? "error" : answer).getBytes("UTF-8");
            // A length of -1 sends no body at all. For example, answer "" gives status 202 and no
            // body, and null gives status 500 with the body "error".
            exchange.sendResponseHeaders(answer == null ? 500 : body.length > 0 ? 200 : 202, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Nulling each class's static "instance" field makes the next getInstance-style call build
        // a fresh object, so no database or store carries over from an earlier test.
        for (Class<?> c : new Class<?>[]{GeofenceDatabase.class, LocationDatabase.class, GeofenceStore.class, GeofenceManager.class, ReferenceAreaUpdater.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(LocationPreferences.class, "eventStore", null);
        ReflectionHelpers.setStaticField(GeofenceTaskScheduler.class, "sharedQueue", null);
        ReflectionHelpers.setStaticField(ScanLocationCallback.class, "inside", null);
        // With "initialized" already true the SDK acts as if it has been started, so no test has
        // to run the start path.
        ReflectionHelpers.setStaticField(MceApplication.class, "initialized", true);
        ReflectionHelpers.setStaticField(MceApplication.class, "currentActivityClass", null); // in the background
        // The stored app key, user, channel and REGISTERED state below go into this fresh storage.
        // Location requests would need them to be sent as from a registered device.
        context = StorageReset.fresh();
        Endpoint.getInstance().setBaseUrl("http://localhost");
        PreferenceHelper.putString(context, "APP_KEY", "k1");
        PreferenceHelper.putString(context, "userId", "u1");
        PreferenceHelper.putString(context, "channelId", "c1");
        RegistrationClient.setRegistrationState(context, RegistrationState.REGISTERED);
    }

    @After
    public void stopServer() {
        // Stopping with no delay releases port 80 at once; otherwise the next test's bind on the
        // same port would fail.
        server.stop(0);
    }

    /** The SDK configuration as the start stores it. */
    protected void configure() {
        SdkConfiguration config = new SdkConfiguration("k1", "");
        config.setBaseUrl("http://localhost");
        SdkPreferences.setSdkConfiguration(context, config);
    }

    /** The first request (within 10 s) containing the text. */
    protected String await(String text) throws InterruptedException {
        // Each poll waits up to 10 s afresh, so the total wait can run longer while non-matching
        // requests keep arriving. A request that does not match is dropped from the queue, not put
        // back. The loop returns null once 10 s pass with nothing queued.
        for (String r = requests.poll(10, TimeUnit.SECONDS); r != null; r = requests.poll(10, TimeUnit.SECONDS)) {
            if (r.contains(text)) return r;
        }
        return null;
    }

    /** The pending job of the class (within 5 s). */
    protected JobInfo pending(Class<?> jobClass) throws InterruptedException {
        // The first scan happens at once and the sleep runs only after a failed scan: 100 scans 50
        // ms apart come to about 5 s.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs()) {
                // Jobs are matched on the "jobClass" extra holding the class's full name, not on
                // the JobInfo's own service component.
                if (jobClass.getName().equals(job.getExtras().getString("jobClass"))) return job;
            }
        }
        return null;
    }

    protected void runJob(Class<?> jobClass) throws Exception {
        JobInfo job = pending(jobClass);
        // The job is cancelled first so it no longer counts as pending and does not run a second
        // time. It is then started directly on a fresh MceJobService with its id and extras.
        context.getSystemService(JobScheduler.class).cancel(job.getId());
        Robolectric.setupService(MceJobService.class).onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                null, null, 0, false, false, false, null, null, null));
    }

    /** The queued location events as "type name locationId", read under the SDK's events lock. */
    protected List<String> events() {
        List<String> events = new ArrayList<>();
        // Locking the SDK's own static eventsLock keeps this read from interleaving with an SDK
        // thread that is adding or removing events.
        synchronized (ReflectionHelpers.getStaticField(GeofenceEventsService.class, "eventsLock")) {
            for (LocationEvent e : LocationPreferences.getEventStore(context).getPendingEvents()) {
                // The value of the first attribute is taken as the location id, so every event is
                // expected to have at least one attribute.
                events.add(e.getType() + " " + e.getName() + " " + e.getAttributes().get(0).getValue());
            }
        }
        return events;
    }

    protected static Location location(double lat, double lng) {
        // Only latitude and longitude are set; accuracy, time and the other fields keep the
        // defaults of a new Location.
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }
}
