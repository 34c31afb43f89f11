/*
 * Tests GeofenceManager's registration of fences with Play services, on a database seeded with
 * geofence g1 and a custom location c1 whose place p1 meets its rule. Each test writes the wanted
 * locations into the stored LocationsState under GeofenceManager.updateLock, then calls
 * requestUpdate. It polls until no ids wait to be added or removed or are in progress. A proxy
 * GeofencingClient records add and remove calls by sorted request ids. Without it the real client
 * fails, and the last test then checks that fences stay off the device while transitions are still
 * evaluated on it.
 */
package app.geofence;

import static org.junit.Assert.*;
import static app.geofence.LocationPreferences.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.*;
import android.location.Location;
import android.os.*;

import app.sdk.support.PreferenceHelper;
import app.visit.*;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.*;
import org.robolectric.util.ReflectionHelpers;

public class GeofenceManagerTest extends LocationTestBase {
    private final Location here = location(52.09, 5.12);
    private List<Geofence> fences;

    @Before
    public void setUp() {
        PreferenceHelper.putString(context, "userId", null); // events stay queued
        // g1 is a 150 m circle at the same point as here, stored with its bounding box for area
        // queries.
        GeofenceDatabase.getInstance(context).addGeofence(new PlainGeofence("g1", 52.09f, 5.12f, 150, 60), LocationUtils.boundingBox(52.09f, 5.12f, 150));
        LocationDatabase db = LocationDatabase.getInstance(context);
        db.getPlaceDao().insert(new Place("p1", 52.1f, 5.1f, 52f, 5f, 52.2f, 5.2f, new Date()));
        // c1 has one rule, dailyProportion >= 0.5. Evaluating p1 with a proportion of 1.0 meets
        // it, and after assignPlaceIfUnset getLocationsByIds finds c1 under the id custom_c1.
        CustomLocation custom = new CustomLocation("c1", 100, 60, null, Arrays.asList(new CustomRule("c1", "dailyProportion", 0.5, ">=", 1)));
        custom.evaluatePlace("p1", Collections.singletonMap("dailyProportion", 1.0));
        custom.assignPlaceIfUnset();
        db.getCustomLocationDao().saveCustomLocation(custom);
        fences = LocationManager.getLocationsByIds(context, new HashSet<>(Arrays.asList("g1", "custom_c1")));
    }

    private GeofenceEntry entry(String id) {
        return GeofenceStore.getInstance(context).getGeofence(id);
    }

    // Tracks the locations and requests the update; returns once Play services answered.
    private void track(List<Geofence> locations) throws InterruptedException {
        synchronized (GeofenceManager.updateLock) { // not overwritten by the start's own pass
            LocationsState state = loadLocationsState(context);
            state.updateState(context, here, 500, locations);
            saveCurrentLocationsState(context, state);
        }
        GeofenceManager.getInstance(context).requestUpdate();
        // Polls up to 100 times at 50 ms, idling the main looper each round so task callbacks run;
        // on timeout it returns quietly and leaves the failure to the assertions.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            LocationsState s = loadLocationsState(context);
            if (s.getToAddIds().isEmpty() && s.getToRemoveIds().isEmpty() && s.getCurrentTaskIds().isEmpty()) return;
        }
    }

    // Play services as a client that records each call ("method [ids]") and succeeds.
    private List<String> recordingClient() {
        // Synchronized because the proxy may be called off the test thread while the test reads
        // the list.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        GeofencingClient client = (GeofencingClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{GeofencingClient.class}, (p, m, args) -> {
            // A GeofencingRequest argument is reduced to its request ids, and a list argument is
            // used as it is. The TreeSet sorts the ids so the expected strings are stable.
            calls.add(m.getName() + " " + new TreeSet<Object>(args[0] instanceof GeofencingRequest ? ((GeofencingRequest) args[0]).getGeofences()
                    .stream().map(g -> g.getRequestId()).collect(Collectors.toList()) : (List<?>) args[0]));
            return Tasks.forResult(null);
        });
        // The field is set by reflection on the shared manager instance, so later requestUpdate
        // calls go through the proxy.
        ReflectionHelpers.setField(GeofenceManager.getInstance(context), "geofencingClient", client);
        return calls;
    }

    @Test
    public void pendingFencesAreAddedAndRemovedWithPlayServices() throws Exception {
        List<String> calls = recordingClient();
        track(fences);
        // Both fences go out in one add call, with their ids sorted.
        assertTrue(calls.toString(), calls.contains("addGeofences [custom_c1, g1]"));
        assertTrue(entry("custom_c1").isOnDevice());
        assertEquals(new HashSet<>(Arrays.asList("g1", "custom_c1")), loadLocationsState(context).getActiveIds());

        calls.clear();
        track(new ArrayList<Geofence>());
        assertEquals(Collections.singleton("removeGeofences [custom_c1, g1]"), new HashSet<>(calls)); // the start's own pass may send it too
        assertTrue(loadLocationsState(context).getActiveIds().isEmpty());
        assertFalse(entry("g1").isActive());
    }

    @Test
    public void fencesWhoseLocationIsGoneAreRemovedByTheirIds() throws Exception {
        List<String> calls = recordingClient();
        synchronized (GeofenceManager.updateLock) { // g1 and a fence since deleted from the database are registered
            LocationsState state = loadLocationsState(context);
            state.updateState(context, here, 500, Arrays.asList(fences.get(0), new PlainGeofence("gone", 52.09f, 5.12f, 150, 60)));
            // Marking both ids as added records them as on the device. Emptying the wanted list
            // must then remove gone by its id, although its location no longer exists.
            state.addGeofences(new String[]{"g1", "gone"}, true);
            saveCurrentLocationsState(context, state);
        }
        track(new ArrayList<Geofence>());
        assertEquals(Collections.singleton("removeGeofences [g1, gone]"), new HashSet<>(calls)); // the start's own pass may send it too
    }

    @Test
    public void failedAddStaysOffDeviceAndGeofencingEventsAreDetectedOnTheDevice() throws Exception {
        setLocationsEnabled(context, true);
        saveCurrentRefArea(context, new ReferenceArea(here, here, 10000, new Date()));
        track(fences); // the real client: no Play services app
        assertTrue(entry("g1").isActive());
        // With the real client the add fails, so g1 is active in the store but not on the device.
        assertFalse(entry("g1").isOnDevice());

        // as Play services delivers it: the transition, the triggering fences (parcelled) and location
        Parcel fence = Parcel.obtain();
        ((Parcelable) new com.google.android.gms.location.Geofence.Builder().setRequestId("g1").setCircularRegion(52.09, 5.12, 150)
                .setTransitionTypes(1).setExpirationDuration(-1).build()).writeToParcel(fence, 0);
        // Transition 1 is the enter type set on the builder; the fence list carries the marshalled
        // parcel, and the triggering location is here.
        Intent event = new Intent().putExtra("com.google.android.location.intent.extra.transition", 1)
                .putExtra("com.google.android.location.intent.extra.geofence_list", new ArrayList<>(Arrays.asList(fence.marshall())))
                .putExtra("com.google.android.location.intent.extra.triggering_location", here);
        PendingIntent.getBroadcast(context, 0, new Intent(context, GeofenceReceiver.class), PendingIntent.FLAG_NO_CREATE).send(context, 0, event);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry("g1").isEntered());
        // Backdating the enter by a minute and flushing the entry makes the same transition,
        // received again below, report a dwell after the enter.
        entry("g1").setEnterTime(System.currentTimeMillis() - 60000);
        GeofenceEntry.flush(context);
        new GeofenceReceiver().onReceive(context, event);
        assertEquals(Arrays.asList("geofence enter g1", "geofence dwell g1"), events());

        // The store is reloaded with load so the check reads what the area update left stored.
        ReferenceAreaUpdater.getInstance(context).update();
        assertFalse(GeofenceStore.load(context).getGeofence("g1").isActive());
    }
}
