/*
 * Shared set-up for tests that drive SDK jobs and network calls. fresh clears the dispatcher, sync
 * and init state, points the endpoint at localhost and then resets storage; registered writes the
 * preferences of a registered install. pending looks up a job's scheduled JobInfo through the
 * dispatcher's string id, and run starts that job in MceJobService as the scheduler would and
 * waits for its worker. Server is a JUnit rule that plays the SDK server on localhost port 80,
 * which the URL set in fresh reaches because it gives no port.
 */
package co.ralbevio.mobile.push.sdk.job;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import app.jobs.ActionDispatcher;
import app.mce.*;
import app.sdk.support.PreferenceHelper;
import app.sync.DataSyncTask;
import co.ralbevio.mobile.push.sdk.db.StorageReset;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClient;

import java.io.*;
import java.net.*;
import java.util.Set;
import java.util.concurrent.*;
import java.util.zip.GZIPInputStream;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Test set-up: fresh SDK state, jobs run as JobScheduler runs them, and a local SDK server on port 80. */
public final class Jobs {
    public static Context fresh() {
        ReflectionHelpers.setStaticField(ActionDispatcher.class, "instance", null);
        ReflectionHelpers.setStaticField(DataSyncTask.class, "instance", null);
        MceApplication.resetInitialized();
        Endpoint.getInstance().setBaseUrl("http://localhost");
        return StorageReset.fresh();
    }

    /** App key key1, user u1, channel c1. */
    public static void registered(Context c) {
        RegistrationClient.setRegistrationState(c, RegistrationState.REGISTERED);
        PreferenceHelper.putString(c, "APP_KEY", "key1");
        PreferenceHelper.putString(c, "userId", "u1");
        PreferenceHelper.putString(c, "channelId", "c1");
    }

    /** The job currently stored for the class, if it is pending. */
    public static JobInfo pending(Context context, Class<?> job) {
        String id = ActionDispatcher.getInstance(context).getJobId(job.getName());
        // The scheduler key is the hash code of the dispatcher's string id; a class with no stored
        // id gives null without asking the scheduler.
        return id == null ? null : context.getSystemService(JobScheduler.class).getPendingJob(id.hashCode());
    }

    public static JobParameters params(JobInfo job) {
        // Only the job id and extras are filled in, which is all the service reads in these tests.
        return new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
    }

    /** Starts the job as JobScheduler does and waits for its worker thread. */
    public static MceJobService run(Context context, JobInfo job) throws Exception {
        // Cancelling first removes the pending entry, as the scheduler does when it starts a job,
        // so a job that reschedules itself leaves a new entry that pending can find.
        context.getSystemService(JobScheduler.class).cancel(job.getId());
        MceJobService service = Robolectric.setupService(MceJobService.class);
        // The snapshot lets the loop join only threads created by onStartJob whose class is nested
        // in MceJobService, each for at most 10 seconds.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        service.onStartJob(params(job));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getClass().getEnclosingClass() == MceJobService.class) t.join(10000);
        }
        return service;
    }

    /**
     * Submits an empty task to the SDK's static executor and waits up to 20 seconds for it, so
     * work queued there earlier has been reached before the test asserts or ends.
     */
    public static void drainSdkExecutor() throws Exception {
        ((ExecutorService) ReflectionHelpers.getStaticField(SdkManager.class, "executor")).submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    /** Rule: records "METHOD URI BODY", answers the next "CODE[ BODY|HEADER: VALUE]" (500 if none). */
    public static class Server extends ExternalResource {
        /**
         * requests gets one entry per connection from the server thread; answers are queued by the
         * test before the call and taken one per request.
         */
        public final BlockingQueue<String> requests = new LinkedBlockingQueue<>(), answers = new LinkedBlockingQueue<>();
        private ServerSocket socket;

        @Override
        protected void before() throws IOException {
            socket = new ServerSocket(80, 50, InetAddress.getByName("localhost"));
            new Thread(() -> {
                try {
                    // One connection is served at a time; closing the socket in after makes accept
                    // throw, which ends the thread.
                    while (true) try (Socket s = socket.accept()) { handle(s); }
                } catch (IOException closed) { }
            }).start();
        }

        @SuppressWarnings("deprecation")
        private void handle(Socket s) throws IOException {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            String request = in.readLine(), h;
            byte[] body = new byte[0];
            // Headers are lowercased so Content-Length matches in any case; 15 is the length of
            // "content-length:", and the blank line ends the header block.
            while (!(h = in.readLine().toLowerCase()).isEmpty()) {
                if (h.startsWith("content-length:")) body = new byte[Integer.parseInt(h.substring(15).trim())];
            }
            in.readFully(body); // the SDK gzips every body
            // An empty body, as for a GET, skips decompression.
            if (body.length > 0) body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            // The request line keeps method and URI with a trailing space and drops the protocol,
            // so "GET /x HTTP/1.1" with no body is recorded as "GET /x ".
            requests.add(request.substring(0, request.lastIndexOf(' ') + 1) + new String(body, "UTF-8"));
            // With no answer queued the reply is 500; otherwise the answer splits into status and
            // an optional rest, e.g. "204" gives only the status.
            String[] a = (answers.isEmpty() ? "500" : answers.poll()).split(" ", 2);
            // A rest such as "Retry-After: 5" is sent as a header, while "Invalid Application Key:
            // key1" has spaces before the colon and stays a body.
            boolean header = a.length > 1 && a[1].matches("[\\w-]+: .*");
            // A rest that is not a header is the body; otherwise status 4xx or 5xx gets "{}" and
            // any other status an empty body, so "204" sends nothing and "500" sends "{}".
            String out = a.length > 1 && !header ? a[1] : a[0].charAt(0) >= '4' ? "{}" : "";
            // Connection: close matches serving one request per accepted socket.
            s.getOutputStream().write(("HTTP/1.1 " + a[0] + " X\r\nConnection: close\r\nContent-Length: " + out.length() + "\r\n" + (header ? a[1] + "\r\n" : "") + "\r\n" + out).getBytes("UTF-8"));
        }

        public String next() throws InterruptedException {
            // Returns null after 10 seconds without a request, so a missing call fails the
            // assertion instead of hanging.
            return requests.poll(10, TimeUnit.SECONDS);
        }

        @Override
        protected void after() {
            try {
                socket.close();
            } catch (IOException ignored) { }
        }
    }
}
