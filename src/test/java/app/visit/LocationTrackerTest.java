/*
 * Tests LocationTracker's visit analysis against the LocationDatabase and its backup file, using
 * LocationTestBase's context and location helper. The main test writes a backup with one place and
 * an open visit that began 50 hours ago, and adds custom location c1 with a dailyProportion rule.
 * It then runs two fixes. The first falls inside the place, resolves c1 to p1 and fills in the
 * visit statistics; the second falls far away and opens a new place and visit. The other tests
 * cover saving a location loaded without rules and a backup that lacks visits.
 */
package app.visit;

import static org.junit.Assert.*;

import app.geofence.LocationTestBase;

import java.io.FileWriter;
import java.util.*;

import org.junit.Test;

public class LocationTrackerTest extends LocationTestBase {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    @Test
    public void fixesRecordVisitsAndResolveCustomLocationsToPlaces() throws Exception {
                // Arrival 50 hours ago: the open visit then measures 50 hours and, being longer
                // than 48 hours, spans at least three calendar days.
                long start = System.currentTimeMillis() - 50 * HOUR;
        // the backup the first analysis restores: a place visited since 50 h, still open
        try (FileWriter backup = new FileWriter(LocationTracker.getBackupFile(context))) {
            // p1's bounds, 52.08 to 52.1 and 5.11 to 5.13, contain the first fix at 52.09, 5.12.
            backup.write("{places:[{id:p1, centerLat:'52.09', centerLng:'5.12', minLat:'52.08', minLng:'5.11', maxLat:'52.1', maxLng:'5.13', lastUpdated:" + start + "}],"
                    + "visits:[{placeId:p1, arrivalDate:" + start + ", duration:'0'}], dailyVisits:[{placeId:p1, visitStartTime:" + start + ", duration:'0'}]}");
        }
        LocationDatabase db = LocationDatabase.getInstance(context);
        // c1 carries one rule on dailyProportion with 0.5 and >=, which the value of 1.0 computed
        // below satisfies.
        db.getCustomLocationDao().saveCustomLocation(new CustomLocation("c1", 100, 60, null,
                Arrays.asList(new CustomRule("c1", "dailyProportion", 0.5, ">=", 1))));

        List<CustomLocation> resolved = LocationTracker.analyzeCustomLocations(context, location(52.09, 5.12));
        assertEquals(1, resolved.size());
        assertEquals("p1", resolved.get(0).getPlaceId());
        assertEquals(52.09f, resolved.get(0).getLatitude(), 0);
        // The open visit runs from the backup's arrival to now, 50 hours within 0.01.
        assertEquals(50f, db.getVisitDao().findOpen().getHours(), 0.01);
        assertTrue(db.getDailyVisitDao().queryOrdered(null).size() >= 3); // one per day since the arrival
        Map<String, Double> values = LocationTracker.computeOperationResults(db).getOperations("p1");
        assertEquals(1.0, values.get("dailyProportion"), 0);
        // Presence has been continuous since arrival, so the daily and hourly proportions are both
        // 1 and the consecutive hours equal the 50-hour visit.
        assertEquals(1.0, values.get("hourlyProportion"), 1e-6);
        assertEquals(50.0, values.get("consecutiveHours"), 0.01);

        // elsewhere: the visit is closed, a new place and visit begin; c1 keeps its place
        assertTrue(LocationTracker.analyzeCustomLocations(context, location(48.85, 2.35)).isEmpty());
        // The new place has no id from a backup and is keyed by its coordinates, 48.85,2.35.
        assertEquals("48.85,2.35", db.getVisitDao().findOpen().getPlaceId());
        // Two visits: the closed p1 visit and the new open one.
        assertEquals(2, db.getVisitDao().queryOrdered(null).size());
        assertNotNull(db.getDailyVisitDao().findByPlaceId("48.85,2.35"));
        assertEquals("p1", db.getCustomLocationDao().findByKey("c1").getPlaceId());
    }

    @Test
    public void aLoadedLocationWithoutRulesIsSavedAgain() {
        CustomLocationDao dao = LocationDatabase.getInstance(context).getCustomLocationDao();
        dao.saveCustomLocation(new CustomLocation("c2", 100, 60, null, new ArrayList<CustomRule>()));
        dao.saveCustomLocation(dao.findByKey("c2")); // as loaded: no rules, a null list
        // Saving the loaded copy again succeeds and keeps radius 100.
        assertEquals(100, dao.findByKey("c2").getRadius());
    }

    @Test
    public void aBackupWithoutVisitsRestoresNothing() throws Exception {
        try (FileWriter backup = new FileWriter(LocationTracker.getBackupFile(context))) {
            backup.write("{places:[{id:p1, centerLat:'52.09', centerLng:'5.12', minLat:'52.08', minLng:'5.11', maxLat:'52.1', maxLng:'5.13', lastUpdated:0}], dailyVisits:[]}");
        }
        // The backup has places but no visits list, so restore returns false and leaves no places
        // behind.
        assertFalse(DatabaseBackup.restore(context, LocationTracker.getBackupFile(context)));
        assertTrue(LocationDatabase.getInstance(context).getPlaceDao().queryOrdered(null).isEmpty());
    }
}
