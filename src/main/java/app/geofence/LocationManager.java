/*
 * Keeps the set of tracked locations in step with the device's position and with the server.
 * verifyLocationTasks sends queued geofence events and, once the sync interval has passed, calls
 * syncLocations. That method posts the reference area, applies deletions and parsed additions to
 * the geofence and custom-location stores, and refreshes the tracked state.
 * registerNearbyLocations searches with an adaptive radius, merges in custom locations, saves
 * LocationsState and switches the bluetooth scanner. Work on that state runs under
 * GeofenceManager.updateLock, and whoever holds a SearchResult must close its cursor.
 */
package app.geofence;

import android.content.Context;
import android.location.Location;

import app.config.AppInfo;
import app.geofence.GeofenceDatabase.GeofenceCursor;
import app.geofence.LocationPreferences.LocationsState;
import app.geofence.LocationPreferences.ReferenceArea;
import app.log.DateUtils;
import app.log.HttpClient;
import app.log.HttpClient.HttpResponse;
import app.log.Logger;
import app.mce.SdkManager;
import app.visit.CustomLocation;
import app.visit.CustomRule;
import app.visit.LocationDatabase;
import app.visit.LocationTracker;
import scanner.BeaconGeofence;
import scanner.BeaconScanSettings;
import scanner.BluetoothScanService;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationManager {

    /**
     * Serializes syncLocations so only one server sync runs at a time; syncLocations takes
     * GeofenceManager.updateLock inside it, so the order is always this lock first, then
     * updateLock.
     */
    private static final Object lock = new Object();

    /**
     * Builds the log text for a location update from its coordinates, provider and reported
     * accuracy.
     */
    private static String describeLocation(Location l) {
        return "lat = " + l.getLatitude() + " lng = " + l.getLongitude() + " provider = " + l.getProvider() + " accuracy = " + l.getAccuracy(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Both branches restart location updates; only the first-time path also persists the enabled
     * flag, so calling this again restarts updates without changing preferences.
     */
    public static void enableLocationSupport(Context context) {
        if (!LocationPreferences.isLocationsEnabled(context)) {
            Logger.debug("@Location.@Manager", "Enabling location support", "Loc", "Geo");
            LocationPreferences.setLocationsEnabled(context, true);
            LocationRetrieveService.startLocationUpdates(context, false);
        } else {
            Logger.debug("@Location.@Manager", "Re-Enabling location support", "Loc", "Geo");
            LocationRetrieveService.startLocationUpdates(context, false);
        }
    }

    /**
     * Queries only the square bounding box for the given radius, with no count limits or radius
     * adjustment; coordinates are narrowed to float first, and the returned cursor is open for the
     * caller to close.
     */
    public static SearchResult findLocationsNear(Location location, int radius, GeofenceDatabase db) {
        GeofenceCursor c = db.queryGeofencesInBounds(LocationUtils.boundingBox((float) location
                .getLatitude(), (float) location.getLongitude(), radius));
        return new SearchResult(c, radius);
    }

    /**
     * Request body for syncLocations: the reference point, its radius and the last sync date
     * formatted by DateUtils; the reply must carry a lastSynced value that syncLocations compares
     * with this one.
     */
    private static JSONObject buildSyncPayload(Context context, Location location, int searchRadius, Date lastSynced)
            throws JSONException {
        JSONObject locationsInfo = new JSONObject();
        locationsInfo.put("longitude", location.getLongitude()); //$NON-NLS-1$
        locationsInfo.put("latitude", location.getLatitude()); //$NON-NLS-1$
        locationsInfo.put("radius", searchRadius); //$NON-NLS-1$
        locationsInfo.put("lastSynced", DateUtils.formatDate(lastSynced)); //$NON-NLS-1$
        return locationsInfo;
    }

    /**
     * Returns the first matching geofence or null for an unknown id; the finally block closes the
     * cursor even if reading the row throws.
     */
    public static BaseGeofence getLocation(Context context, String geofenceId) {
        GeofenceCursor c = GeofenceDatabase.getInstance(context).queryGeofence(geofenceId);
        try {
            if (c.getCount() > 0) {
                return c.readGeofence();
            } else {
                return null;
            }
        } finally {
            c.close();
        }
    }

    /**
     * Ids beginning with "custom_" go to the custom-location DAO and all others to the geofence
     * database, and both results are appended to one list, geofences first. For example {"g1",
     * "custom_7"} queries geofence "g1" and custom key "7". Ids with no stored match are dropped,
     * so the result can be shorter than the input.
     */
    public static List<Geofence> getLocationsByIds(Context context, Set<String> locationIds) {
        List<Geofence> locations = new LinkedList<Geofence>();
        Set<String> geofenceIds = new HashSet<String>();
        List<Object> customLocationIds = new LinkedList<Object>();
        for (String id : locationIds) {
            // 7 is the length of "custom_", so "custom_abc" becomes the key "abc".
            if (id.startsWith("custom_")) { //$NON-NLS-1$
                // Strip the "custom_" prefix
                customLocationIds.add(id.substring(7));
            } else {
                geofenceIds.add(id);
            }
        }
        // Skipping an empty set avoids a query when every id was of the other kind.
        if (!geofenceIds.isEmpty()) {
            GeofenceCursor c = GeofenceDatabase.getInstance(context).queryGeofences(geofenceIds);
            if (c.getCount() > 0) {
                // The loop reads the current row before advancing, so it relies on the cursor
                // already sitting on the first row when getCount() is positive.
                do {
                    locations.add(c.readGeofence());
                } while (c.moveToNext());
            }
            c.close();
        }
        if (!customLocationIds.isEmpty()) {
            List<CustomLocation> customLocations = LocationDatabase.getInstance(context).getCustomLocationDao().findByKeys(customLocationIds);
            for (CustomLocation loc : customLocations) {
                locations.add(loc);
            }
        }
        return locations;
    }

    /**
     * Repeats the bounding-box query, letting RadiusSearch move the radius, until the hit count
     * lies between the configured minimum and maximum; the start radius comes from preferences and
     * the upper bound from the current reference area's radius.
     */
    public static SearchResult searchLocations(Context context, Location location) {
        int radius = LocationPreferences.getLocationsSearchRadius(context);
        int minLocations = LocationPreferences.getMinLocationsPerSearch(context);
        int maxLocations = LocationPreferences.getMaxLocationsPerSearch(context);
        GeofenceDatabase locationDb = GeofenceDatabase.getInstance(context);
        RadiusSearch search = new RadiusSearch(radius, LocationPreferences.loadCurrentRefArea(context).getRadius());
        GeofenceCursor geofences = null;

        Logger.verbose("@Location.@Manager", "Starting search for  " + location.getLatitude() + ", " + location.getLongitude() + " with radius " + radius, "Loc", "Geo");

        // Trace with start 1000, limit 5000, min 5, max 20: 2 hits steps up to 2000, 3 hits to
        // 4000, 30 hits steps down to 3000, 4 hits steps up to 3500, and 12 hits returns that
        // cursor with radius 3500.
        do {
            // Each retry closes the previous cursor before opening the next, so only the returned
            // cursor stays open.
            if (geofences != null) {
                geofences.close();
            }
            geofences = locationDb.queryGeofencesInBounds(LocationUtils.boundingBox((float) location
                    .getLatitude(), (float) location.getLongitude(), radius));

            int count = geofences.getCount();
            Logger.verbose("@Location.@Manager", "Search iter: " + location.getLatitude() + ", " + location.getLongitude() + " with radius " + radius + " and got " + count + " results", "Loc", "Geo");

            // Counts equal to min or max are accepted; only counts strictly outside the range move
            // the radius.
            if (count < minLocations) {
                radius = search.stepUp();
            } else if (count > maxLocations) {
                radius = search.stepDown();
            } else {
                Logger.verbose("@Location.@Manager", "Searched " + location.getLatitude() + ", " + location.getLongitude() + " with radius " + radius + " and got " + count + " results", "Loc", "Geo");
                return new SearchResult(geofences, radius);
            }
        } while (radius != -1);

        // The search did not converge; fall back to the reference area radius
        int defaultRadius = LocationPreferences.loadCurrentRefArea(context).getRadius();
        // The returned cursor comes from the last query run, at the radius tried just before
        // RadiusSearch returned -1, while the reported radius is the reference area's radius.
        Logger.verbose("@Location.@Manager", "Search radius got to -1. Returning search results with radius " + defaultRadius, "Loc", "Geo");
        return new SearchResult(geofences, defaultRadius);
    }

    /**
     * Turns one server entry into a PlainGeofence ("geofence"), BeaconGeofence ("ibeacon") or
     * CustomLocation ("custom"); any other type yields null, which syncLocations skips. A missing
     * required key throws JSONException, which aborts the whole sync.
     */
    private static Geofence parseLocation(Context context, JSONObject locationJson) throws JSONException {
        String locationId = locationJson.getString("locationId"); //$NON-NLS-1$
        String locationType = locationJson.getString("type"); //$NON-NLS-1$
        // A missing dwellTime and an explicit 0 both fall back to the default, so {"dwellTime":0}
        // and {} give the same dwell.
        int dwell = locationJson.optInt("dwellTime", LocationPreferences.getDefaultDwellTime(context)); //$NON-NLS-1$
        if (dwell == 0) dwell = LocationPreferences.getDefaultDwellTime(context);
        Geofence result = null;
        if ("geofence".equals(locationType)) { //$NON-NLS-1$
            // Coordinates are read as doubles and narrowed to float; the constructor receives
            // latitude before longitude.
            float longitude = (float) locationJson.getDouble("longitude"); //$NON-NLS-1$
            float latitude = (float) locationJson.getDouble("latitude"); //$NON-NLS-1$

            int radius = locationJson.getInt("radius"); //$NON-NLS-1$
            result = new PlainGeofence(locationId, latitude, longitude, radius, dwell);
        } else if ("ibeacon".equals(locationType)) { //$NON-NLS-1$
            float longitude = (float) locationJson.getDouble("longitude"); //$NON-NLS-1$
            float latitude = (float) locationJson.getDouble("latitude"); //$NON-NLS-1$
            String uuid = locationJson.getString("uuid"); //$NON-NLS-1$
            int major = locationJson.getInt("major"); //$NON-NLS-1$
            int minor = locationJson.getInt("minor"); //$NON-NLS-1$
            // Beacon entries carry no radius in the JSON; they are identified by uuid, major and
            // minor.
            result = new BeaconGeofence(locationId, uuid, major, minor, latitude, longitude, dwell);
        } else if ("custom".equals(locationType)) { //$NON-NLS-1$
            // Custom entries carry no coordinates here, only a radius and a list of rules.
            int radius = locationJson.getInt("radius"); //$NON-NLS-1$
            JSONArray rulesJson = locationJson.getJSONArray("rules"); //$NON-NLS-1$

            List<CustomRule> rules = new LinkedList<CustomRule>();
            // Each rule is tied to this location's id; a missing name, operation, threshold or
            // delta in any rule fails the whole entry.
            for (int i = 0; i < rulesJson.length(); i++) {
                JSONObject ruleJson = rulesJson.getJSONObject(i);
                String field = ruleJson.getString("name"); //$NON-NLS-1$
                String relation = ruleJson.getString("operation"); //$NON-NLS-1$
                double threshold = ruleJson.getDouble("threshold"); //$NON-NLS-1$
                double delta = ruleJson.getDouble("delta"); //$NON-NLS-1$

                CustomRule rule = new CustomRule(locationId, field, threshold, relation, delta);
                rules.add(rule);
            }
            result = new CustomLocation(locationId, radius, dwell, null, rules);
        }
        return result;
    }

    /**
     * Processes a location update: finds the nearby geofences/iBeacons and custom locations,
     * updates the tracked locations state and enables or disables the bluetooth scanner accordingly.
     * 
     * @param context
     *            Used to gather information for processing and modification data
     * @param location
     *            The location update
     * @return the radius used for the search, or 0 if the location is null
     */
    public static int registerNearbyLocations(Context context, Location location) {
        // Same monitor that syncLocations holds when it calls this method; Java monitors are
        // reentrant, so that nested call does not block.
        synchronized (GeofenceManager.updateLock) {
            // A null location returns 0 without touching the saved state, the scanner or the
            // geofence manager.
            if (location == null) {
                Logger.error("@Location.@Manager", "registerNearbyLocations received a null location", "Loc", "Geo");
                return 0;
            }
            Logger.verbose("@Location.@Manager", "registerNearbyLocations: was called with location: " + describeLocation(location), "Loc", "Geo");
            // Get the current locations update state.
            LocationsState state = LocationPreferences.loadLocationsState(context);

            // Opens a cursor that is read and closed below.
            SearchResult result = searchLocations(context, location);

            // Replace the geofences currently being tracked with a new geofence list based on the current location and search
            GeofenceCursor geofenceCursor = result.getCursor();
            // Raw list so geofences from the cursor and CustomLocation objects share one
            // collection for updateState.
            List newGeofences = new LinkedList<>();
            if (geofenceCursor.getCount() > 0) {
                do {
                    newGeofences.add(geofenceCursor.readGeofence());
                } while (geofenceCursor.moveToNext());
            }
            geofenceCursor.close();
            List<CustomLocation> customLocations = LocationTracker.analyzeCustomLocations(context, location);
            for (CustomLocation cl : customLocations) {
                // Only custom locations with a place id are tracked; the others returned by the
                // analyzer are ignored.
                if (cl.getPlaceId() != null) {
                    newGeofences.add(cl);
                }
            }
            
            Logger.verbose("@Location.@Manager", "[qamark] Relevant locations for " + location + " are: " + newGeofences + ". search radius is " + result.getRadius(), "Loc", "Geo");
            
            // The state is updated and persisted before the scanner check, which reads tracked
            // beacons from this updated state.
            state.updateState(context, location, result.getRadius(), newGeofences);
            LocationPreferences.saveCurrentLocationsState(context, state);
            
            // The scanner is toggled only when its setting disagrees with whether any beacons are
            // tracked, so repeated updates with the same beacon set change nothing.
            if (state.getTrackedIBeacons().isEmpty() && BeaconScanSettings.isEnabled(context)) {
                Logger.verbose("@Location.@Manager", "No iBeacons in relevant locations. Disabling bluetooth scanner", "Loc", "Geo");
                BeaconScanSettings.setEnabled(context, false);
            } else if (!state.getTrackedIBeacons().isEmpty() && !BeaconScanSettings.isEnabled(context)) {
                Logger.verbose("@Location.@Manager", "Found iBeacons in relevant locations. Enabling bluetooth scanner", "Loc", "Geo");
                BeaconScanSettings.setEnabled(context, true);
                // The setting is read back after being set, and the scanner starts only if it now
                // reports enabled.
                if (BeaconScanSettings.isEnabled(context)) {
                    BluetoothScanService.startScanner(context);
                }
            }
            // Request a geofence state update
            GeofenceManager.getInstance(context).requestUpdate();
            // Either the converged search radius or the reference-area fallback.
            return result.getRadius();
        }
    }

    /**
     * Syncs the locations around the reference area with the server and updates the tracked locations.
     * Calls are synchronized so that only one sync runs at a time.
     * 
     * @param context
     *            used for gather and modification of information
     * @param oldReferenceArea
     *            the reference area used for the sync request; its last synced date is updated from the server response
     * @param location
     *            the location used for evaluating custom locations
     * @throws Exception
     *             if no registration was found or the server call fails
     */
    public static void syncLocations(Context context, ReferenceArea oldReferenceArea, Location location) throws Exception {
        // The lock is held for the whole method, so a second caller waits until the first sync,
        // including its HTTP round trip, finishes.
        synchronized (lock) {
            // Abort if device is not registered
            AppInfo app = SdkManager.getRegistrationHandler().getAppInfo(context);
            // A missing user id or channel id throws before any request is sent; when called from
            // verifyLocationTasks, that exception is caught and logged there.
            if (app.getUserId() == null || app.getChannelId() == null) {
                // Not registered - abort
                Logger.warn("@Location.@Manager", "Device not registered - not getting geofences", "Loc", "Geo"); //$NON-NLS-1$ //$NON-NLS-2$
                throw new Exception("Not Registered"); //$NON-NLS-1$
            }

            Logger.info("@Location.@Manager", "Last synched for sync request: " + DateUtils.toSafeString(oldReferenceArea.getLastSynched())); //$NON-NLS-1$ //$NON-NLS-2$

            // Get the last synched date from the previous reference area
            // If it exists, - use it for the server call
            JSONObject payload = buildSyncPayload(context, oldReferenceArea.getLocation(), oldReferenceArea.getRadius(), oldReferenceArea.getLastSynched());
            Logger.verbose("@Location.@Manager", "Sending the following location json: " + payload.toString(), "Loc", "Geo"); //$NON-NLS-1$ //$NON-NLS-2$
            String url = LocationPreferences.urlBuilder.buildDefaultUrl(context);
            Logger.verbose("@Location.@Manager", "Locations sync using url: " + url + " and payload: " + payload, "Loc", "Geo");
            // post hands back the response directly, so this thread holds lock across the network
            // call.
            HttpResponse response = HttpClient.post(url, payload.toString());
            // Success is 200, 202, 204, or any other code whose body reads "SUCCESS" ignoring
            // case; everything else reaches the exception at the bottom.
            if (response.getCode() == 200 || response.getCode() == 202 || response.getCode() == 204 || response.getServerResponse().equalsIgnoreCase("SUCCESS")) { //$NON-NLS-1$
                // A 204 has no body, so no new locations or lastSynced: nothing is stored.
                if (response.getCode() == 204) {
                    // Returning here also skips saving the reference area, so its lastSynced stays
                    // as it was.
                    return;
                }
                // Process new locations
                List<Geofence> updateGeofences = new LinkedList<Geofence>();
                JSONObject body = new JSONObject(response.getServerResponse());
                // lastSynced is required; if absent, getString throws and nothing is applied.
                String lastSynched = body.getString("lastSynced");
                Date cacheDetectionDate = DateUtils.parseDate(lastSynched);
                Logger.debug("@Location.@Manager", "Checking for cached data: " + oldReferenceArea.getLastSynched() + ", " + cacheDetectionDate + " (" + lastSynched + ")",
                        "Loc", "Geo");
                // When the server returns the same lastSynced the client sent, the reply counts as
                // cached and nothing is stored, not even deletions; a null stored date, as on a
                // first sync, always proceeds.
                if (oldReferenceArea.getLastSynched() != null && oldReferenceArea.getLastSynched().getTime() == cacheDetectionDate.getTime()) {
                    // Cached results - ignore all of them
                    Logger.debug("@Location.@Manager", "Got cached location results. Aborting...", "Loc", "Geo");
                    return;
                }
                GeofenceDatabase db = GeofenceDatabase.getInstance(context);
                // Deletions run before additions, so an id both deleted and listed in locations
                // ends up stored.
                JSONArray deleteIds = body.optJSONArray("deletedLocationIds");
                if (deleteIds != null) {
                    Logger.debug("@Location.@Manager", "Deleting locations: " + deleteIds, "Loc", "Geo");
                    for (int i = 0; i < deleteIds.length(); i++) {
                        String locationId = deleteIds.getString(i);
                        db.removeGeofence(locationId);
                    }
                }
                // locations is required, unlike the optional deletedLocationIds.
                JSONArray locations = body.getJSONArray("locations"); //$NON-NLS-1$
                for (int i = 0; i < locations.length(); i++) {
                    JSONObject locJson = locations.getJSONObject(i);
                    Geofence g = parseLocation(context, locJson);
                    if (g != null) {
                        if (g instanceof PlainGeofence) {
                            PlainGeofence geofence = (PlainGeofence) g;
                            // Geofences and beacons are stored with their bounding box so
                            // queryGeofencesInBounds can find them later.
                            db.addGeofence(geofence, LocationUtils.boundingBox(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius()));
                            updateGeofences.add(geofence);
                        } else if (g instanceof BeaconGeofence) {
                            BeaconGeofence geofence = (BeaconGeofence) g;
                            db.addBeaconRegion(geofence, LocationUtils.boundingBox(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius()));
                            updateGeofences.add(geofence);
                        } else if (g instanceof CustomLocation) {
                            LocationDatabase locdb = LocationDatabase.getInstance(context);
                            locdb.getCustomLocationDao().saveCustomLocation((CustomLocation) g);
                        }
                    }
                }

                // Update and persist the currently tracked regions and reference-point
                Logger.info("@Location.@Manager", "Last synched from server payload: " + DateUtils.toSafeString(cacheDetectionDate)); //$NON-NLS-1$ //$NON-NLS-2$
                // Mutates the caller's reference area; it is persisted only after the state update
                // below completes without throwing.
                oldReferenceArea.setLastSynched(cacheDetectionDate);
                Logger.debug("@Location.@Manager", "Locations received " + body + " - new last synched: " + lastSynched, "Loc", "Geo"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                // Taken inside lock, matching the order used throughout this class, while
                // LocationsState is loaded and saved.
                synchronized (GeofenceManager.updateLock) {
                    LocationsState newState = LocationPreferences.loadLocationsState(context);

                    // With a saved last location the new data is merged around that position;
                    // without one, the tracked set is rebuilt from the reference area's real
                    // location and location updates are started.
                    if (newState.getLastLocation() != null) {
                        Logger.verbose("@Location.@Manager", "Location updates are operational", "Loc", "Geo");
                        List allLocations = new LinkedList<>();
                        // Custom locations are analyzed against the caller's location, while
                        // geofences are searched around the state's last location.
                        List<CustomLocation> customLocations = LocationTracker.analyzeCustomLocations(context, location);
                        for (CustomLocation cl : customLocations) {
                            if (cl.getPlaceId() != null) {
                                allLocations.add(cl);
                            }
                        }
                        
                        // The near-search runs only when new geofences or beacons arrived, and
                        // reuses the state's radius instead of running RadiusSearch again.
                        if (!updateGeofences.isEmpty()) {
                            newState.queueAddedGeofences(context, updateGeofences);
                            SearchResult result = findLocationsNear(newState.getLastLocation(), newState.getRadius(), db);
                            if (result.getCursor().getCount() > 0) {
                                do {
                                    allLocations.add(result.getCursor().readGeofence());
                                } while (result.getCursor().moveToNext());
                            }
                            result.getCursor().close();
                        }
                        // If nothing relevant was found the saved state is left unchanged, but an
                        // update is still requested.
                        if (!allLocations.isEmpty()) {
                            Logger.verbose("@Location.@Manager", "[qamark] Relevant locations for " + newState.getLastLocation() + " are: " + allLocations, "Loc", "Geo");
                            newState.updateState(context, newState.getLastLocation(), newState.getRadius(), allLocations);
                            // Persist the updated state
                            LocationPreferences.saveCurrentLocationsState(context, newState);
                        }
                        // Request an update from the geofence manager
                        GeofenceManager.getInstance(context).requestUpdate();
                    } else {
                        Logger.verbose("@Location.@Manager", "Updating current geofences with new location", "Loc", "Geo");

                        // Calls registerNearbyLocations while already holding updateLock;
                        // reentrancy lets it proceed.
                        registerNearbyLocations(context, oldReferenceArea.getRealLocation());
                        LocationRetrieveService.startLocationUpdates(context, false);
                    }
                }
                // Save the reference area
                LocationPreferences.saveCurrentRefArea(context, oldReferenceArea);
            } else {
                // Any non-success reply throws with the code, body and message, and the reference
                // area is not saved.
                throw new Exception("Server call failed " + response.getCode() + ", " + response.getServerResponse() + " , " + response.getResponseMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * With forceThread true the work runs on a new thread that re-enters with false; otherwise it
     * runs on the caller's thread. Every throwable, including sync failures, is logged and
     * swallowed, so callers never see an error.
     */
    public static void verifyLocationTasks(final Context context, boolean forceThread) {
        try {
            if (LocationPreferences.isLocationsEnabled(context)) {
                if (forceThread) {
                    Logger.debug("@Location.@Manager", "Starting location verification tasks thread", "Loc"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    new Thread() {
                        @Override
                        public void run() {
                            Logger.debug("@Location.@Manager", "Performing location verification tasks in a thread", "Loc"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            verifyLocationTasks(context, false);
                        }
                    }.start();
                } else {
                    // Queued geofence events are sent on every call while locations are enabled,
                    // whether or not a sync follows.
                    GeofenceEventsService.sendQueuedEvents(context, null);
                    
                    ReferenceArea refArea = LocationPreferences.loadCurrentRefArea(context);
                    Logger.verbose("@Location.@Manager", "Location verify task: refArea = " + refArea, "Loc"); //$NON-NLS-1$ //$NON-NLS-2$
                    if (refArea != null) {
                        // Sync runs only when the elapsed milliseconds strictly exceed the
                        // interval: with a 5-minute interval, a last sync 10 minutes ago triggers
                        // it, exactly 5 minutes does not.
                        long timeSinceRefSynch = System.currentTimeMillis() - refArea.getLastSynched().getTime();
                        long waitTime = LocationPreferences.getSyncInterval(context);
                        if (timeSinceRefSynch > waitTime) {
                            LocationsState lState = LocationPreferences.loadLocationsState(context);
                            if (lState != null) {
                                // The server request uses the reference area's own location and
                                // radius; this last location is only passed on for evaluating
                                // custom locations.
                                Location loc = lState.getLastLocation();
                                Logger.verbose("@Location.@Manager", "Location verify task: sync location: " + loc + ",  " + refArea.getRadius() + ", " + DateUtils.formatDate(refArea.getLastSynched()), "Loc"); //$NON-NLS-1$
                                syncLocations(context, refArea, loc);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Logger.error("@Location.@Manager", "Failed to perform location location tasks verification", t, "Loc"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    /**
     * Bisection over search radii: low is the largest radius known to give too few hits, high the
     * smallest known to give too many (-1 until one is found), and limit caps growth. Each step
     * returns the new radius, or -1 once the bracket is narrower than 2 or the limit is already
     * reached.
     */
    private static class RadiusSearch {

        public RadiusSearch(int current, int limit) {
            this.current = current;
            this.low = 0;
            this.high = -1;
            this.limit = limit;
        }

        private int current;
        private int high;
        private int low;
        private int limit;

        /**
         * Moves halfway down towards low, e.g. current 4000 with low 2000 becomes 3000 and high
         * becomes 4000; a gap under 2 returns -1 and leaves the fields untouched.
         */
        public int stepDown() {
            if (current - low < 2) {
                return -1;
            }
            high = current;
            current = current - (current - low) / 2;
            return current;
        }

        /**
         * Without an upper bound the radius doubles, capped at limit (1000, 2000, 4000, then 5000
         * with limit 5000); once high is known it moves halfway up, e.g. low 3000 and high 4000
         * give 3500. A call made with current already at limit returns -1.
         */
        public int stepUp() {
            if (current == limit) {
                return -1;
            }
            low = current;
            if (high == -1) {
                current = current * 2;
                if (current > limit) {
                    current = limit;
                }
            } else {
                if (high - current < 2) {
                    return -1;
                }
                current = current + (high - current) / 2;
            }
            return current;
        }
    }

    /**
     * Pairs a search's open cursor with the radius to report; it never closes the cursor, which
     * stays the caller's to close.
     */
    public static class SearchResult {
        private GeofenceCursor cursor;
        private int radius;

        public SearchResult(GeofenceCursor cursor, int radius) {
            this.cursor = cursor;
            this.radius = radius;
        }

        public int getRadius() {
            return radius;
        }

        public GeofenceCursor getCursor() {
            return cursor;
        }
    }
}
