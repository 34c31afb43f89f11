/*
 * Records each location update as places, visits and daily visits, and resolves custom locations
 * to places once enough history exists. analyzeCustomLocations drives the process. It stops early
 * when there are no custom locations, seeds the operation queries on first run (restoring a backup
 * if one exists), and trims old rows. Inside one transaction it maps the location to a place and
 * extends or closes the open visit and daily visits. Once more than a day has passed since the
 * first arrival, computeOperationResults turns each operation's SQL into per-place ratios, and
 * updateCustomLocations scores them and saves newly assigned place ids.
 */
package app.visit;

import android.content.Context;
import android.location.Location;

import app.database.Database;
import app.database.DatabaseHelper;
import app.geofence.LocationUtils;
import app.log.DateUtils;
import app.log.Logger;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@Database(
        name = "cognitive_location.sqlite",
        tables = {
                Place.class,
                Visit.class,
                DailyVisit.class,
                Operation.class,
                CustomRule.class,
                CustomLocation.class},
        resultRows = OperationResult.class
)
public class LocationTracker
{
    /**
     * Gets the backup file associated with the specified Context.
     * @param context the Context whose external cache directory holds the backup.
     * @return the location database backup file.
     */
    public static File getBackupFile(Context context)
    {
        // getExternalCacheDir can return null when shared storage is unavailable; the File is then
        // built from the file name alone.
        return new File(context.getExternalCacheDir(),"cognitive_db_bck.txt");
    }

    private static DailyVisit findDailyVisit(String placeId, DailyVisitDao dailyVisitDao) {
        return dailyVisitDao.findByPlaceId(placeId);
    }

    private static Visit getLastVisit(VisitDao visitDao) {
        return visitDao.findOpen();
    }

    // Uses the stored places whose bounds contain the point. With none, it inserts a new place
    // centered on the point, with a bounding box from LocationUtils.boundingBox using 1000. With
    // one, it uses that place. With several, it picks the place whose center is nearest by
    // Location.distanceTo. A place that already existed gets lastUpdated set to now and is saved.
    private static Place resolvePlace(Location location, PlaceDao placeDao, Date now)
    {
        Place place;
        List<Place> nearbyPlaces = placeDao.findContaining(
                (float) location.getLatitude(), (float) location.getLongitude());
        if (nearbyPlaces == null || nearbyPlaces.isEmpty()) {
            // There aren't any resolved places nearby - create a new one from this location
            String placeId = location.getLatitude() + "," + location.getLongitude();
            LocationUtils.BoundingBox box =
                    LocationUtils.boundingBox((float) location.getLatitude(),
                            (float) location.getLongitude(), 1000);
            place = new Place(placeId, (float) location.getLatitude(),
                    (float) location.getLongitude(), box.getMinLatitude(),
                    box.getMinLongitude(), box.getMaxLatitude(),
                    box.getMaxLongitude(), now);
            placeDao.insert(place);
            Logger.debug("CognitiveLocationManager",
                    "Added new place: " + place + " from location " + location);
        } else {
            // Resolve to the place with the smallest delta between location center and actual location
            if (nearbyPlaces.size() == 1) {
                place = nearbyPlaces.get(0);
            } else {
                place = null;
                float closest = Float.MAX_VALUE;
                for (Place nearbyPlace : nearbyPlaces) {
                    Location placeCenter = new Location("");
                    placeCenter.setLatitude(nearbyPlace.getCenterLatitude());
                    placeCenter.setLongitude(nearbyPlace.getCenterLongitude());
                    float distance = placeCenter.distanceTo(location);
                    // Strict less-than means that when two centers are at an equal distance, the
                    // earlier one in the list wins.
                    if (distance < closest) {
                        closest = distance;
                        place = nearbyPlace;
                    }
                }
            }
            // If current place exists, update timestamp
            place.setLastUpdated(now);
            placeDao.updatePlace(place);
            Logger.debug("CognitiveLocationManager",
                    "Updated closest place: " + place + " from location " + location);
        }
        return place;
    }

    /**
     * Determines if any operations exist and if not inserts the default
     * operations and attempts to restore the data from a backup file in the
     * application external cache.
     * @param context the Context to query the database on.
     */
    private static void initializeQueries(Context context)
    {
        LocationDatabase database = LocationDatabase.getInstance(context);
        DatabaseHelper.TableAccess<Operation> operationDao =
                database.getOperationDao();
        List<Operation> operations = operationDao.queryOrdered(null);
        // Seeding and restore run only while the operation table is empty, so they happen once for
        // a given database.
        if(operations.isEmpty())
        {
            // Each operation has a name, a query returning place_id and value per place, and a
            // divisor query. Example for dailyProportion: a place seen on 3 of 10 distinct visit
            // dates scores 3 / 10 = 0.3. hourlyProportion likewise divides a place's hours by all
            // hours.
            Operation days = new Operation("dailyProportion",
                    "SELECT place_id, COUNT(DISTINCT visit_date) AS value " +
                            "FROM daily_visit GROUP BY place_id",
                    "SELECT COUNT(DISTINCT visit_date) FROM daily_visit");
            operationDao.insert(days);

            Operation hours = new Operation("hourlyProportion",
                    "SELECT place_id, SUM(hours) AS value "+
                            "FROM daily_visit GROUP BY place_id",
                    "SELECT SUM(hours) FROM daily_visit");
            operationDao.insert(hours);

            // A null divisor query leaves the divisor at 1 in computeOperationResults, so the
            // average of each place's per-arrival-date maximum hours is used as is.
            Operation maxHours = new Operation("consecutiveHours",
                    "SELECT place_id, AVG(max_hours) AS value FROM " +
                            "(SELECT MAX(hours) AS max_hours, place_id FROM visit " +
                            "GROUP BY arrival_date, place_id) AS tbl GROUP BY place_id",
                    null);
            operationDao.insert(maxHours);

            File backup = getBackupFile(context);
            // The result of restore is ignored. If restore fails, the seeded operations stay in
            // place with whatever data existed before.
            if(backup.exists())
                DatabaseBackup.restore(context, backup);
        }
    }

    /**
     * Computes the operation results and groups the resulting values by their
     * associated {@link Place#getId()}.
     * @param database the {@link LocationDatabase} to run operation
     *                 {@link Operation#getMapReduceSql()} and
     *                 {@link Operation#getDivisorSql()} on.
     * @return a {@link PlaceOperationsResult} that wraps the results and
     * allows easy access.
     */
    public static PlaceOperationsResult computeOperationResults(LocationDatabase database)
    {
        PlaceOperationsResult results = new PlaceOperationsResult();

        DatabaseHelper.TableAccess<Operation> operationDao =
                database.getOperationDao();
        DatabaseHelper.RawQueryAccess<OperationResult> resultDao =
                database.getOperationResultDao();

        List<Operation> operations = operationDao.queryOrdered(null);
        for(Operation operation : operations)
        {
            // Operations with no divisor query are divided by 1.
            Number divisor = 1;
            if (operation.getDivisorSql() != null) {
                divisor = database.queryScalar(operation.getDivisorSql(), null);
            }
            Logger.debug("CognitiveLocationManager",
                    "divisor value for " + operation.getName() + " is " + divisor);
            // Divide by zero protection
            if (divisor.doubleValue() > 0) {
                if (resultDao != null) {
                    List<OperationResult> entries =
                            resultDao.query(operation.getMapReduceSql(), null);
                    for (OperationResult result : entries) {
                        Logger.debug("CognitiveLocationManager",
                                "Operation result: " + result);
                        // Example: a place with SUM(hours) 12 out of 40 total hours is stored as
                        // hourlyProportion 0.3.
                        results.put(result.getPlaceId(), operation.getName(),
                                result.getValue().doubleValue() / divisor.doubleValue());
                    }
                }
            }
        }
        return results;
    }

    /**
     * Scores all custom locations and assigns the best matched {@link Place}
     * to each {@link CustomLocation} that has no place yet.
     * @param database the {@link LocationDatabase} to run queries on.
     * @return the {@link List} of {@link CustomLocation} that had their
     * {@link Place} updated, allowing the caller to update the entries in
     * the geofencing database.
     */
    private static List<CustomLocation> updateCustomLocations(LocationDatabase database)
    {
        PlaceDao placeDao = database.getPlaceDao();
        PlaceOperationsResult results = computeOperationResults(database);

        CustomLocationDao customLocationDao = database.getCustomLocationDao();
        List<CustomLocation> customLocations = customLocationDao.queryOrdered(null);
        List<CustomLocation> resolved = new LinkedList<CustomLocation>();
        for(CustomLocation customLocation : customLocations)
        {
            // Each custom location is evaluated against every place with results. Its best score
            // builds up across the places, and since the location was just loaded, it starts from
            // -1 on each run.
            for(String placeId : results.getPlaceIds())
            {
                Map<String,Double> operations = results.getOperations(placeId);
                customLocation.evaluatePlace(placeId, operations);
            }

            boolean updated = customLocation.assignPlaceIfUnset();
            if(updated)
            {
                // The new placeId is saved first; the place is then loaded so the returned
                // location carries the coordinates its geofence needs.
                customLocationDao.updateObject(customLocation);
                Place place = placeDao.findById(customLocation.getPlaceId());
                customLocation.setPlace(place);
                resolved.add(customLocation);
                Logger.debug("CognitiveLocationManager",
                        "Updated custom location: " + customLocation + " to place: " + place);
            }
            else
            {
                // For a location that was not updated, the place is looked up only for the log
                // message.
                Place place = placeDao.findById(customLocation.getPlaceId());
                Logger.debug("CognitiveLocationManager",
                        "Keeping custom location: " + customLocation + " to place: " + place);
            }
        }
        return resolved;
    }

    public static List<CustomLocation> analyzeCustomLocations(Context context, Location location) {
        LocationDatabase database = LocationDatabase.getInstance(context);

        CustomLocationDao customLocationDao = database.getCustomLocationDao();
        List<CustomLocation> customLocations =
                customLocationDao.queryOrdered(null);
        // The empty list from the query is returned as is.
        if(customLocations.isEmpty())
        {
            Logger.debug("CognitiveLocationManager",
                    "No custom locations found - skipping visit data analysis");
            return customLocations;
        }

        Date now = new Date();
        Logger.debug("CognitiveLocationManager",
                "Found custom locations - analyzing visit data " +
                        DateUtils.toSafeString(now) + " (" + now.getTime() + ")","Loc");

        initializeQueries(context);

        VisitDao visitDao = database.getVisitDao();

        // Trimming runs outside the transaction below, so old rows are removed even if recording
        // this update fails.
        database.trimOldData();
        PlaceDao placeDao = database.getPlaceDao();

        database.beginTransaction();
        try {
            DailyVisitDao dailyVisitDao = database.getDailyVisitDao();

            Date today = DailyVisit.truncateToDay(now);

            // Read before resolvePlace, which inserts or updates a place stamped with now, so
            // lastPlace reflects the state before this update.
            Place lastPlace = placeDao.findLatest();
            Place place = resolvePlace(location, placeDao, now);
            Visit lastVisit = getLastVisit(visitDao);

            Logger.debug("CognitiveLocationManager", "Location update status - last place: " + lastPlace + ",\n" +
                    "current place: " + place + ",\n" +
                    "last visit: " + lastVisit, "Loc");
            // Same place as last time: the open visit and that place's daily visit are expected to
            // exist, because both are dereferenced directly.
            if (place.equals(lastPlace)) {
                DailyVisit dailyVisit = findDailyVisit(place.getId(), dailyVisitDao);
                // Same place as last update
                lastVisit.computeHours(now.getTime());
                visitDao.updateHours(lastVisit);
                if (dailyVisit.getVisitDate().getTime() == today.getTime()) {
                    // Same daily date - update time
                    dailyVisit.updateDurationInHours(now.getTime());
                    if (dailyVisit.getDurationInHours() < 0) {
                        Logger.debug("CognitiveLocationManager",
                                "DVDH_NEG: same place, same daily date", "Loc");
                    }
                    dailyVisitDao.updateHours(dailyVisit);
                } else {
                    // New daily date - close old daily visit and start new object
                    DailyVisit.DailyVisitDateIterator iter =
                            new DailyVisit.DailyVisitDateIterator(dailyVisit.getVisitDate(), today);
                    while (iter.hasNext()) {
                        Date visitDate = iter.next();
                        dailyVisit.updateDurationInHours(visitDate.getTime());
                        dailyVisitDao.updateHours(dailyVisit);
                        Logger.debug("CognitiveLocationManager",
                                "DDFill: " + DateUtils.formatDate(dailyVisit.getVisitStartTime()) +
                                        " to " + DateUtils.formatDate(visitDate), "Loc");
                        if (dailyVisit.getDurationInHours() < 0) {
                            Logger.debug("CognitiveLocationManager",
                                    "DVDH_NEG: same place, new daily date, last day visit");
                        }
                        dailyVisit = new DailyVisit(place.getId(), visitDate);
                        dailyVisitDao.insert(dailyVisit);
                    }
                    dailyVisit.updateDurationInHours(now.getTime());
                    Logger.debug("CognitiveLocationManager",
                            "DDFill: " + DateUtils.formatDate(dailyVisit.getVisitStartTime()) +
                                    " to " + DateUtils.formatDate(now));
                    if (dailyVisit.getDurationInHours() < 0) {
                        Logger.debug("CognitiveLocationManager",
                                "DVDH_NEG: same place, new daily date, new day visit");
                    }
                    dailyVisitDao.updateHours(dailyVisit);
                }
            } else {
                // A null lastPlace means no place was recorded before, so there is no visit to
                // close; only the new visit and daily visit are inserted.
                if (lastPlace != null) {
                    // Place changed - update last visit with departure time and start new visit for new place
                    lastVisit.setDepartureDate(now);
                    visitDao.updateOpenVisit(lastVisit);
                    DailyVisit dailyVisit = findDailyVisit(lastPlace.getId(), dailyVisitDao);
                    if (dailyVisit.getVisitDate().getTime() == today.getTime()) {
                        // Same daily date - update time
                        dailyVisit.updateDurationInHours(now.getTime());
                        if (dailyVisit.getDurationInHours() < 0) {
                            Logger.debug("CognitiveLocationManager", "DVDH_NEG: new place, last place day visit");
                        }
                        dailyVisitDao.updateObject(dailyVisit);
                    } else {
                        // New daily date - close old daily visit and start new object
                        DailyVisit.DailyVisitDateIterator iter =
                                new DailyVisit.DailyVisitDateIterator(dailyVisit.getVisitDate(), today);
                        while (iter.hasNext()) {
                            Date visitDate = iter.next();
                            dailyVisit.updateDurationInHours(visitDate.getTime());
                            dailyVisitDao.updateHours(dailyVisit);
                            Logger.debug("CognitiveLocationManager",
                                    "DDFill: " + DateUtils.formatDate(dailyVisit.getVisitStartTime()) +
                                            " to " + DateUtils.formatDate(visitDate));
                            if (dailyVisit.getDurationInHours() < 0) {
                                Logger.debug("CognitiveLocationManager",
                                        "DVDH_NEG: last place, new daily date, last day visit");
                            }
                            dailyVisit = new DailyVisit(lastPlace.getId(), visitDate);
                            dailyVisitDao.insert(dailyVisit);
                        }
                        dailyVisit.updateDurationInHours(now.getTime());
                        Logger.debug("CognitiveLocationManager",
                                "DDFill: " + DateUtils.formatDate(dailyVisit.getVisitStartTime()) +
                                        " to " + DateUtils.formatDate(now));
                        if (dailyVisit.getDurationInHours() < 0) {
                            Logger.debug("CognitiveLocationManager",
                                    "DVDH_NEG: last place, new daily date, new day visit");
                        }
                        dailyVisitDao.updateHours(dailyVisit);
                    }
                }
                // A new place always starts a fresh visit and a fresh daily visit at now.
                visitDao.insert(new Visit(place.getId(), now));
                dailyVisitDao.insert(new DailyVisit(place.getId(), now));
            }
            database.setTransactionSuccessful();
        }
        catch (Throwable e)
        {
            // Any failure, including an Error, is logged and gives an empty list. The finally
            // block ends the transaction without marking it successful.
            Logger.error("CognitiveLocationManager","Location report failed", e);
            return new LinkedList<CustomLocation>();
        }
        finally {
            database.endTransaction();
        }

        // make sure we have a lot of data before trying to resolve the places
        long timeElapsed = visitDao.getElapsedSinceFirstArrival();
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which fits in an int. The comparison is
        // strict, so exactly one day of data is still too little for analysis.
        if(timeElapsed > (24 * 60 * 60 * 1000))
        {
            Logger.debug("CognitiveLocationManager", "Data age is ok "+timeElapsed);
            return updateCustomLocations(database);
        }
        else
        {
            Logger.debug("CognitiveLocationManager",
                    "Data age is to small for analysis "+ timeElapsed);
            return new LinkedList<CustomLocation>();
        }
    }
}
