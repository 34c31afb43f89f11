/*
 * Tests location syncing and nearby-location tracking on top of LocationTestBase, whose answers[0]
 * is the reply to the location sync. The first test syncs a geofence, an iBeacon and a custom
 * location. It checks the request body, the stored rows and the tracked state, then shows that a
 * reply with an unchanged lastSynced is not applied. Other tests check that the nearby search
 * closes each cursor as it widens its radius, that sync errors surface as exception messages, and
 * that the sync job and the sync alarm run and reschedule the sync.
 */
package app.geofence;

import static org.junit.Assert.*;
import static app.geofence.LocationPreferences.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.*;
import android.location.Location;

import app.alarm.BaseAlarmReceiver;
import app.log.DateUtils;
import app.sdk.support.PreferenceHelper;
import app.visit.LocationDatabase;
import scanner.*;

import java.util.*;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class LocationManagerTest extends LocationTestBase {
    /**
     * Formatted once, so the expected lastSynced matches what the reply carries and what gets
     * stored.
     */
    private static final String NOW = DateUtils.formatDate(new Date());
    private final Location here = location(52.09, 5.12);

    @Test
    public void syncStoresTheAnswerAndTracksTheNearbyLocations() throws Exception {
        // old is seeded so that the reply's deletedLocationIds can be seen removing it.
        GeofenceDatabase.getInstance(context).addGeofence(new PlainGeofence("old", 52.09f, 5.12f, 100, 60), LocationUtils.boundingBox(52.09f, 5.12f, 100));
        answers[0] = "{lastSynced:'" + NOW + "', deletedLocationIds:[old], locations:[{locationId:g1, type:geofence, latitude:52.09, longitude:5.12, radius:150},"
                + "{locationId:b1, type:ibeacon, latitude:52.0901, longitude:5.1201, uuid:'6a1f0b2e-3c4d-4e5f-8a9b-0c1d2e3f4a5b', major:1, minor:7},"
                + "{locationId:c1, type:custom, radius:100, rules:[{name:dailyProportion, operation:'>=', threshold:0.5, delta:1}]}]}";
        // The Date(0) lastSynced is what the request body carries, as the expected string below
        // shows; the reply's NOW then replaces it.
        ReferenceArea area = new ReferenceArea(here, here, 1000, new Date(0));
        saveCurrentRefArea(context, area);
        LocationManager.syncLocations(context, area, here);

        assertEquals("POST /dla/1.0/apps/k1/users/u1/channels/c1/locations/ {\"longitude\":5.12,\"latitude\":52.09,\"radius\":1000,\"lastSynced\":\""
                + DateUtils.formatDate(new Date(0)) + "\"}", await("/locations/"));
        assertEquals(0, GeofenceDatabase.getInstance(context).queryGeofence("old").getCount());
        assertEquals(3, LocationManager.getLocationsByIds(context, new HashSet<>(Arrays.asList("g1", "b1", "custom_c1"))).size());
        // getLocation returns the beacon subtype, carrying minor 7 from the reply.
        assertEquals(7, ((BeaconGeofence) LocationManager.getLocation(context, "b1")).getMinor());
        // The custom rule is grouped under c1, while getLocationsByIds finds the location as
        // custom_c1.
        assertEquals(1, LocationDatabase.getInstance(context).getCustomRuleDao().groupRulesByLocation().get("c1").size());
        assertEquals(NOW, DateUtils.formatDate(loadCurrentRefArea(context).getLastSynched()));
        LocationsState state = loadLocationsState(context);
        assertEquals(Collections.singleton("b1"), state.getTrackedIBeacons());
        assertTrue(state.getActiveIds().contains("g1") || state.getToAddIds().contains("g1"));
        assertNotNull(BeaconScanSettings.getTaskId(context)); // the scanner was enabled and started

        // the same lastSynced again is a cached answer: nothing applied
        answers[0] = "{lastSynced:'" + NOW + "', deletedLocationIds:[g1], locations:[]}";
        LocationManager.syncLocations(context, loadCurrentRefArea(context), here);
        // g1 is still stored, so the deletion in the repeated reply was not applied.
        assertEquals(1, GeofenceDatabase.getInstance(context).queryGeofence("g1").getCount());
    }

    @Test
    public void aLocationUpdateClosesEveryCursorOfItsSearch() throws Exception {
        List<GeofenceDatabase.GeofenceCursor> cursors = new ArrayList<>();
        // Replaces the singleton by reflection with a subclass that records every cursor the
        // bounds query returns.
        ReflectionHelpers.setStaticField(GeofenceDatabase.class, "instance", new GeofenceDatabase(context) {
            @Override
            public GeofenceCursor queryGeofencesInBounds(LocationUtils.BoundingBox box) {
                GeofenceCursor c = super.queryGeofencesInBounds(box);
                cursors.add(c);
                return c;
            }
        });
        saveCurrentRefArea(context, new ReferenceArea(here, here, 10000, new Date()));
        // With nothing near, the search widens up to the 10000 m area radius and returns it,
        // running one bounds query for each radius tried.
        assertEquals(10000, LocationManager.registerNearbyLocations(context, here)); // nothing near: 2000, 4000, 8000, 10000 m
        assertEquals(4, cursors.size());
        for (GeofenceDatabase.GeofenceCursor c : cursors) assertTrue(c.isClosed());
    }

    /**
     * Returns the message of the exception syncLocations throws, or null if it returns normally.
     */
    private String syncError() {
        try {
            LocationManager.syncLocations(context, new ReferenceArea(here, here, 1000, new Date(0)), here);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void syncFailsWhenTheServerFailsOrUnregistered() throws Exception {
        assertTrue(syncError().startsWith("Server call failed 500"));
        // Without a user id the message is Not Registered, and neither failure saves a reference
        // area.
        PreferenceHelper.putString(context, "userId", null);
        assertEquals("Not Registered", syncError());
        assertNull(loadCurrentRefArea(context));
    }

    @Test
    public void syncJobAndAlarmRunTheSyncWhileRegistered() throws Exception {
        answers[0] = "{lastSynced:'" + NOW + "', locations:[]}";
        configure();
        setLocationsEnabled(context, true);
        saveCurrentRefArea(context, new ReferenceArea(here, here, 1000, new Date(0)));
        LocationsState state = new LocationsState(context);
        // The state is computed for here with nothing to track before the job runs.
        state.updateState(context, here, 500, new LinkedList<Geofence>());
        saveCurrentLocationsState(context, state);

        // schedule sets up the sync job, and runJob from the base class runs its pending run once.
        GeofenceStore.getInstance(context).schedule();
        runJob(LocationSyncJob.class);
        assertNotNull(await("POST /dla/1.0/apps/k1/users/u1/channels/c1/locations/"));
        // 900000 ms is the latency the job reschedules itself with after a regular run.
        assertEquals(900000, pending(LocationSyncJob.class).getMinLatencyMillis());
        assertTrue(isLocationRequested(context));

        // the alarm hands over to the job
        context.getSystemService(JobScheduler.class).cancelAll();
        // The receiver is given the listener's class name and starts it as a service, which is
        // then created and started by hand.
        new BaseAlarmReceiver().onReceive(context, new Intent().putExtra("listenerName", LocationSyncAlarmListener.class.getName()));
        Intent started = shadowOf((Application) context).getNextStartedService();
        Robolectric.buildService(LocationSyncAlarmListener.class, started).create().startCommand(0, 1);
        // The job scheduled through the alarm is due after 1000 ms instead of the 900000 ms of a
        // regular run.
        assertEquals(1000, pending(LocationSyncJob.class).getMinLatencyMillis());
    }
}
