/*
 * Tests of the inbox sync job and its throttle, under Robolectric, with registered() and runJob()
 * statically imported from EventSenderTest. The job puts itself back 12 hours out whether or not
 * it synced, but records a last-sync time only in the registered run shown.
 * InboxPreferences.canSync returns 0 when a sync may run and a non-zero code otherwise (1001 and
 * 1002 here). A phone-home that reports a new user forces one extra sync past that throttle.
 */
package inbox;

import static app.events.EventSenderTest.*;
import static org.junit.Assert.*;

import android.content.Context;

import app.mce.RegistrationState;
import app.sdk.support.PreferenceHelper;
import app.state.AppStateTracker;
import co.ralbevio.mobile.push.sdk.registration.PhoneHomeManager;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InboxUpdateJobTest {

    @Test
    public void theJobSyncsOnlyWhileRegisteredAndRepeatsEvery12Hours() throws Exception {
        Context context = registered();
        RegistrationClient.setRegistrationState(context, RegistrationState.UNREGISTERED);
        AppStateTracker.schedule(context, new InboxUpdateJob(), null);
        // 43200000 ms is 12 × 60 × 60 × 1000. The unregistered run did no sync yet still left the
        // job scheduled with the full 12-hour delay.
        assertEquals(43200000L, runJob(context, InboxUpdateJob.class).getMinLatencyMillis());
        assertNull(InboxPreferences.getInboxLastSync(context));

        RegistrationClient.setRegistrationState(context, RegistrationState.REGISTERED);
        assertEquals(43200000L, runJob(context, InboxUpdateJob.class).getMinLatencyMillis());
        assertNotNull(InboxPreferences.getInboxLastSync(context));
    }

    @Test
    public void aPhoneHomeWithANewUserRefreshesTheInboxOnceDespiteTheThrottle() throws Exception {
        // A local HTTP server on port 80 answers every path with the same JSON, whose userId u2
        // the test treats as a new user.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
        byte[] body = "{\"userId\":\"u2\",\"channelId\":\"c1\"}".getBytes();
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Context context = registered();
            assertEquals(0, InboxUpdater.runUpdate(context));
            // The first update syncs and returns 0; the immediate second is refused with 1001, the
            // too-soon code.
            assertEquals(1001, InboxUpdater.runUpdate(context));
            assertTrue(PhoneHomeManager.phoneHome(context));
            // The forced sync is still running when phoneHome returns, so the test polls up to 100
            // × 50 ms = 5 s for inboxSyncCount to reach 2.
            for (int i = 0; i < 100 && PreferenceHelper.getInt(context, "inboxSyncCount", 0) < 2; i++) Thread.sleep(50);
            assertEquals(2, PreferenceHelper.getInt(context, "inboxSyncCount", 0));
            // After the forced sync the override is used up, and canSync refuses again with 1001.
            assertEquals(1001, InboxPreferences.canSync(context, new Date(), false));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void canSyncAllowsOneSyncPer5MinutesAnd288ADay() {
        Context context = registered();
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.JANUARY, 10, 12, 0);
        long noon = day.getTimeInMillis();
        assertEquals(0, InboxPreferences.canSync(context, new Date(noon), false));
        InboxPreferences.incrementSyncCount(context, false, new Date(noon));
        // only PhoneHomeManager may grant the one-time override
        PreferenceHelper.putBoolean(context, "MCE_CAN_SYNC_OVERRIDE", true);
        // Even with that preference set, 299999 ms after the last sync (1 ms short of five
        // minutes) still gives 1001.
        assertEquals(1001, InboxPreferences.canSync(context, new Date(noon + 299999), false));
        // With the last argument true the throttle does not apply: 1 s after the sync gives 0.
        assertEquals(0, InboxPreferences.canSync(context, new Date(noon + 1000), true));
        // 288 is 24 × 60 / 5, one sync per five minutes over a day. At that count, 300000 ms later
        // (a full five minutes) is refused with 1002.
        PreferenceHelper.putInt(context, "inboxSyncCount", 288);
        assertEquals(1002, InboxPreferences.canSync(context, new Date(noon + 300000), false));
        // A day later (86400000 ms) the same count no longer blocks, so the count applies per day.
        assertEquals(0, InboxPreferences.canSync(context, new Date(noon + 86400000), false));
    }
}
