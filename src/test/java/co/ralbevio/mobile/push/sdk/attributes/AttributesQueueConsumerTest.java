/*
 * Tests the attribute queue end to end against a local HttpServer on port 80, which records each
 * request as method, URI and unzipped body and answers 202. Each scenario queues an attribute
 * task, then calls runJob. runJob takes the pending job from the JobScheduler, cancels it, starts
 * MceJobService with the job's extras, and waits first for the server's request and then for the
 * queue to empty. The test checks the set, update and delete requests, the attribute keys kept
 * locally and the feedback broadcast.
 */
package co.ralbevio.mobile.push.sdk.attributes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;

import app.attributes.AttributesDatabase;
import app.attributes.StoredAttributes;
import app.mce.Endpoint;
import app.mce.SdkManager;
import app.sdk.support.PreferenceHelper;
import attribute.Attribute;
import attribute.BooleanAttribute;
import attribute.StringAttribute;
import co.ralbevio.mobile.push.sdk.db.StorageReset;
import co.ralbevio.mobile.push.sdk.job.MceJobService;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttributesQueueConsumerTest {
    /**
     * Path for app key1 and user u1; the trailing space separates it from the body in each
     * recorded request string.
     */
    private static final String URL = "/3.0/apps/key1/users/u1/attributes ";
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private HttpServer server;
    private Application context;

    @Before
    public void setUp() throws Exception {
        // Binds localhost port 80, the default port of the http base URL set below.
        server = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), "UTF-8"));
            // Status 202 with length -1 sends no response body.
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        server.start();
        // The base URL and the APP_KEY and userId preferences give the /3.0/apps/key1/users/u1
        // path that URL expects.
        context = (Application) StorageReset.fresh();
        Endpoint.getInstance().setBaseUrl("http://localhost");
        PreferenceHelper.putString(context, "APP_KEY", "key1");
        PreferenceHelper.putString(context, "userId", "u1");
        PreferenceHelper.putString(context, "channelId", "c1");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // Runs the scheduled job through the job service; returns the request the server got.
    private String runJob() throws Exception {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // The job may be scheduled after the queueing call returns, so this waits up to 100 times
        // 50 ms for one.
        for (int i = 0; i < 100 && scheduler.getAllPendingJobs().isEmpty(); i++) {
            Thread.sleep(50);
        }
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        // Cancels the job so it does not stay pending, then runs it by hand through onStartJob
        // with its own id and extras.
        scheduler.cancel(job.getId());
        Robolectric.setupService(MceJobService.class).onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                null, null, 0, false, false, false, null, null, null));
        // Waits up to 10 seconds for the server's request, and returns null if none arrived.
        String request = requests.poll(10, TimeUnit.SECONDS);
        // Then waits for the task to leave the queue, so the next scenario starts from an empty
        // queue.
        for (int i = 0; i < 100 && AttributesDatabase.getInstance(context).count() > 0; i++) {
            Thread.sleep(50);
        }
        return request;
    }

    @Test
    public void queuedAttributesAreSentByTheJobService() throws Exception {
        // A first send of name and vip goes out as POST.
        SdkManager.getAttributeSender().send(context, Arrays.<Attribute>asList(new StringAttribute("name", "Ann"), new BooleanAttribute("vip", true)));
        String request = runJob();
        assertTrue(request, request.startsWith("POST " + URL) && request.contains("\"name\"") && request.contains("\"vip\""));
        // After success the vip key is kept locally, and an ATTRIBUTES_OPERATION feedback
        // broadcast goes out.
        assertTrue(StoredAttributes.getInstance(context).hasKey("vip"));
        assertEquals("ATTRIBUTES_OPERATION", shadowOf(context).getBroadcastIntents().get(0).getStringExtra("FEEDBACK_KEY"));

        // name with its unchanged value is left out, so the PUT carries only city.
        AttributesQueueConsumer.queueAttributes(context, Arrays.<Attribute>asList(new StringAttribute("name", "Ann"), new StringAttribute("city", "Rome")), false, false, null);
        request = runJob();
        assertTrue(request, request.startsWith("PUT " + URL) && request.contains("\"city\"") && !request.contains("\"name\""));

        Map<String, String> delete = new HashMap<>();
        delete.put(AttributesQueueConsumer.OPERATION, "deleteAttributes");
        // Of city and unknown, only city is kept locally, so the DELETE body lists city alone.
        delete.put(AttributesQueueConsumer.JSON, "{\"keys\":[\"city\",\"unknown\"]}");
        new AttributesDatabase(context).addTask(new AttributesQueueConsumer(), delete);
        assertEquals("DELETE " + URL + "{\"keys\":[\"city\"]}", runJob());
        // The queue ends empty once all three tasks have run.
        assertEquals(0, AttributesDatabase.getInstance(context).count());
    }
}
