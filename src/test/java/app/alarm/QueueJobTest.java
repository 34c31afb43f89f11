/*
 * Robolectric tests of the TIMEZONE_UPDATE registration task against the scripted Jobs.Server,
 * which answers requests in queue order. One test drives the task through RegistrationJob and the
 * other through the alarm listener. Both record the delay of each retry and check how each status
 * code affects retry, phone-home and dropping.
 */
package app.alarm;

import static org.junit.Assert.*;

import android.app.job.JobInfo;
import android.content.Context;

import app.sdk.support.SdkPreferences;
import app.sync.DataSyncTask;
import co.ralbevio.mobile.push.sdk.job.Jobs;
import co.ralbevio.mobile.push.sdk.registration.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The registration queue's TIMEZONE_UPDATE task, whose failures carry the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class QueueJobTest {
    @Rule
    public final Jobs.Server server = new Jobs.Server();
    private static final String URL = "/3.0/apps/key1/users/u1/channels/c1/";
    private Context c;

    @Before
    public void setUp() {
        c = Jobs.fresh();
        Jobs.registered(c);
        // Every test starts with one queued timezone task for an already registered user and
        // channel.
        RegistrationIntentService.addRegistrationTask(c, RegistrationIntentService.RegistrationType.TIMEZONE_UPDATE);
    }

    @Test
    public void failedJobIsRetriedAfterTheBackOffOrRetryAfterSecondsAndA404PhonesHome() throws Exception {
        server.answers.addAll(Arrays.asList("500", "429 Retry-After: 30", "404", "200 {\"userId\":\"u1\",\"channelId\":\"c1\"}", "202"));
        StringBuilder delays = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // Reset before every run so the task always has a timezone change to send.
            SdkPreferences.setDeviceTimezone(c, "Old/Zone");
            Jobs.run(c, Jobs.pending(c, RegistrationJob.class));
            JobInfo next = Jobs.pending(c, RegistrationJob.class);
            delays.append(next == null ? "done" : next.getMinLatencyMillis() + " ");
        }
        // Trace: 500 gives the 60,000 ms back-off; 429 gives Retry-After 30 s = 30,000 ms; 404
        // triggers the GET admin call, answered 200, and a retry after 60,000 ms; 202 ends the
        // task.
        assertEquals("60000 30000 60000 done", delays.toString());
        List<String> sent = new ArrayList<>();
        server.requests.drainTo(sent);
        // The JSON body escapes each slash of the zone id as "\/".
        assertEquals("PUT " + URL + "timezoneId {\"timezoneId\":\"" + TimeZone.getDefault().getID().replace("/", "\\/") + "\"}", sent.get(0));
        assertEquals("GET " + URL + "admin ", sent.get(3));
        // Four PUTs plus the admin GET make five requests.
        assertEquals(5, sent.size());
        assertTrue(new DataSyncTask(c).isEmpty());
    }

    @Test
    public void alarmPathRetriesWithTheGrowingBackOffAndDropsATaskOn400() {
        server.answers.addAll(Arrays.asList("500", "500", "500", "429 Retry-After: 90", "400"));
        RegistrationIntentService listener = Robolectric.buildService(RegistrationIntentService.class).create().get();
        StringBuilder delays = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            SdkPreferences.setDeviceTimezone(c, "Old/Zone");
            listener.handleAlarm(c, Collections.singletonMap("REGISTRATION_TYPE", "TIMEZONE_UPDATE"));
            delays.append(new DataSyncTask(c).isEmpty() ? "dropped" : Jobs.pending(c, RegistrationJob.class).getMinLatencyMillis() + " ");
        }
        // Trace: the first two 500s each wait 60,000 ms and the third waits 120,000 ms.
        // Retry-After 90 gives 90,000 ms, and 400 removes the task from the queue.
        assertEquals("60000 60000 120000 90000 dropped", delays.toString());
        assertEquals(5, server.requests.size());
        // The back-off is back to 0 once the task has been dropped.
        assertEquals(0, listener.getBackoff(c));
    }
}
