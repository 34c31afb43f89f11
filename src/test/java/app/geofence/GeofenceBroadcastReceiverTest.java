/*
 * Drives GeofenceBroadcastReceiver and LocationRetrieveService on top of LocationTestBase, which
 * supplies context, answers, configure, await and isLocationRequested. Location fixes are
 * delivered by sending the receiver's own broadcast PendingIntent with a LocationResult extra,
 * then idling the main looper so the broadcast is handled. One test follows fixes through the
 * reference-area sync, the enter and exit events and the LOCATION_UPDATE feedback broadcast. The
 * other checks priority parsing and when updates are requested or removed.
 */
package app.geofence;

import static org.junit.Assert.*;
import static app.geofence.LocationPreferences.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;

import app.log.DateUtils;
import app.sdk.support.SdkPreferences;

import com.google.android.gms.location.LocationResult;
import java.util.*;

import org.junit.*;

public class GeofenceBroadcastReceiverTest extends LocationTestBase {
    /**
     * FLAG_NO_CREATE returns the existing PendingIntent or null without creating one, so it also
     * tells whether updates are currently requested.
     */
    private PendingIntent updates() {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, GeofenceBroadcastReceiver.class), PendingIntent.FLAG_NO_CREATE);
    }

    // A fix as Play services delivers it: the requested PendingIntent, filled in with a LocationResult.
    private void fix(double lat, double lng) throws Exception {
        updates().send(context, 0, new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Arrays.asList(location(lat, lng)))));
        // The broadcast is queued on the main looper, so it must be idled before the assertions
        // see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fixesSyncTheAreaAndSendEnterAndExit() throws Exception {
        // answers[0] is the reply to the location sync: lastSynced is now, and the single geofence
        // g1 sits at the point of the first fix.
        answers[0] = "{lastSynced:'" + DateUtils.formatDate(new Date()) + "', locations:[{locationId:g1, type:geofence, latitude:52.09, longitude:5.12, radius:150}]}";
        configure();
        LocationManager.enableLocationSupport(context);
        assertTrue(isLocationRequested(context));
        // 100 is also the priority parsePriority gives for null, as the second test shows.
        assertEquals(100, SdkPreferences.getSdkConfiguration(context).getLocationConfiguration().getRequestConfiguration().getPriority());

        fix(52.09, 5.12); // no reference area yet: a new one is synced
        assertNotNull(await("POST /dla/1.0/apps/k1/users/u1/channels/c1/locations/ {\"longitude\""));
        // Waits up to about 5 seconds for the synced area to be saved with a nonzero lastSynched,
        // so the next fix is checked against g1.
        for (int i = 0; i < 100 && loadCurrentRefArea(context).getLastSynched().getTime() == 0; i++) Thread.sleep(50);
        // About 0.0001 degrees, roughly 11 m, from the centre is well inside the 150 m radius,
        // giving an enter.
        fix(52.0901, 5.1201);
        String enter = await("POST /3.0/apps/k1/users/u1/channels/c1/events");
        assertTrue(enter, enter.contains("\"enter\"") && enter.contains("g1"));
        // 0.01 degrees north is roughly 1.1 km, outside the radius, so only an exit is sent.
        fix(52.10, 5.12);
        String exit = await("/events");
        assertTrue(exit, exit.contains("\"exit\"") && !exit.contains("\"enter\""));
        // Each fix is also broadcast as feedback tagged LOCATION_UPDATE, and the location text in
        // its bundle must include the latitude.
        Intent update = shadowOf((Application) context).getBroadcastIntents().stream()
                .filter(i -> "LOCATION_UPDATE".equals(i.getStringExtra("FEEDBACK_KEY"))).findFirst().get();
        assertTrue(update.getBundleExtra("co.ralbevio.mobile.push.sdk.BUNDLE_EXTRAS").getString("co.ralbevio.mobile.push.sdk.LOCATION").contains("52.09"));
    }

    @Test
    public void updatesStartOnlyWhenAllowedAndStopWhenLocationsAreDisabled() throws Exception {
        // NOPOWER in capitals is still recognised, and null falls back to 100.
        assertEquals(102, GeofenceBroadcastReceiver.parsePriority("balanced"));
        assertEquals(104, GeofenceBroadcastReceiver.parsePriority("lowPower"));
        assertEquals(105, GeofenceBroadcastReceiver.parsePriority("NOPOWER"));
        assertEquals(100, GeofenceBroadcastReceiver.parsePriority(null));
        LocationRetrieveService.startLocationUpdates(context, true); // no stored configuration: nothing requested
        assertFalse(isLocationRequested(context));
        configure();
        LocationRetrieveService.startLocationUpdates(context, false); // locations disabled
        assertNull(updates());
        LocationRetrieveService.startLocationUpdates(context, true);
        assertTrue(isLocationRequested(context));
        // Cancelling only the PendingIntent leaves the requested flag set, so the next start skips
        // the request and no intent reappears.
        updates().cancel();
        LocationRetrieveService.startLocationUpdates(context, true); // already requested
        assertNull(updates());

        // This start creates the PendingIntent again, so fix() below has one to send.
        GeofenceBroadcastReceiver.startLocationUpdates(context);
        fix(52.09, 5.12); // locations are disabled: updates are removed, the fix is dropped
        assertFalse(isLocationRequested(context));
        assertNull(loadCurrentRefArea(context));
    }
}
