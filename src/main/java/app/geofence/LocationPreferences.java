/*
 * Persists geofencing settings and working state in preferences through the inherited get/put
 * helpers, with a default supplied on each read. Geofence entries, the current reference area, the
 * add/remove queue state and pending location events are stored as JSON text and parsed back. A
 * JSONException while building or parsing that text is swallowed, so readers get an empty, null or
 * partly loaded value. LocationsState tracks which fence ids are active, queued for adding, queued
 * for removal or in the current batch. LocationEventStore holds pending enter/exit events grouped
 * by location id and trims contradictory sequences before handing them out. ApiUrlBuilder forms
 * the locations endpoint from registration data.
 */
package app.geofence;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppInfo;
import app.log.DateUtils;
import app.log.Logger;
import app.mce.SdkManager;
import app.sdk.support.PreferenceHelper;
import app.sdk.support.UrlBuilder;
import app.visit.CustomLocation;
import attribute.Attribute;
import app.event.EventJson;
import app.event.LocationEvent;
import scanner.BeaconScanSettings;

/**
 * Provides locations-related preferences for geofencing
 *
 */
public class LocationPreferences extends PreferenceHelper {
    static final String ENABLE_LOCATIONS = "ENABLE_LOCATIONS";

    static final String LOCATION_RESPONSIVENESS = "LOCATION_RESPONSIVENESS";

    static final String LOCATION_REQUESTED = "LOCATION_REQUESTED";

    static final String LOCATIONS_SEARCH_RADIUS = "LOCATIONS_SEARCH_RADIUS";
    static final String MAX_LOCATIONS_PER_SEARCH = "MAX_LOCATIONS_PER_SEARCH";
    static final String MIN_LOCATIONS_PER_SEARCH = "MIN_LOCATIONS_PER_SEARCH";
    static final String REF_AREA_RADIUS = "REF_AREA_RADIUS";
    public static final String GEOFENCE_STATES = "geofence_states";
    public static final String LOCATION_EVENTS = "location_events";
    static final String SYNC_INTERVAL = "SYNC_INTERVAL";
    static final String CURRENT_REF_AREA = "CURRENT_REF_AREA";
    static final String CURRENT_LOCATIONS_STATE = "CURRENT_LOCATIONS_STATE";

    public static final String DEFAULT_DWELL_TIME = "defaultDwellTime";

    /**
     * Provider names in a fixed order, GPS first and then network, filled once when the class
     * loads.
     */
    public static final JSONArray PROVIDERS = new JSONArray();
    static {
        PROVIDERS.put(LocationManager.GPS_PROVIDER);
        PROVIDERS.put(LocationManager.NETWORK_PROVIDER);
    }

    static int getRefAreaRadius(Context context) {
        return getInt(context, REF_AREA_RADIUS, 100000);
    }

    /**
     * The default of 900000 ms is 15 minutes; values written through setSyncInterval are never
     * below 5 minutes.
     */
    static long getSyncInterval(Context context) {
        return getLong(context, SYNC_INTERVAL, 900000);
    }

    public static boolean isLocationsEnabled(Context context) {
        return getBoolean(context, ENABLE_LOCATIONS, false);
    }

    public static boolean isLocationRequested(Context context) {
        return getBoolean(context, LOCATION_REQUESTED, false);
    }

    /**
     * Stores the given state, or a new empty state when {@code state} is {@code null}.
     * 
     * @param state
     */
    public static void saveCurrentLocationsState(Context context, LocationsState state) {
        // A null state is replaced by a fresh one, so storing null resets the stored sets instead
        // of removing the key.
        if (state == null) {
            state = new LocationsState(context);
        }

        // If toJson throws, nothing is written and the previously stored state stays in place.
        try {
            putString(context, CURRENT_LOCATIONS_STATE, state.toJson().toString());
        } catch (JSONException e) {
        }
    }

    /**
     * Stores the given reference area, or clears it when {@code refArea} is {@code null}.
     * 
     * @param refArea
     */
    public static void saveCurrentRefArea(Context context, ReferenceArea refArea) {
        Logger.debug("LocationPreferences", "Setting current reference area to " + refArea);

        if (refArea == null) {
            putString(context, CURRENT_REF_AREA, null);
        } else {
            try {
                // A JSONException from the conversion leaves the earlier reference area stored,
                // not cleared.
                putString(context, CURRENT_REF_AREA,
                        LocationUtils.referenceAreaToJson(refArea).toString());
            } catch (JSONException e) {
            }
        }
    }

    public static void setLocationsEnabled(Context context, boolean status) {
        putBoolean(context, ENABLE_LOCATIONS, status);
    }

    public static void saveGeofenceStates(Context context, List<GeofenceEntry> fences) {
        try {
            // A null list is stored as an empty array, because geofencesToJson tolerates null.
            putString(context, GEOFENCE_STATES, geofencesToJson(fences).toString());
        } catch (JSONException e) {

        }

        // Reads the value back from preferences, so the log shows what is actually stored,
        // including the unchanged old value if serialisation failed.
        Logger.debug("LocationPreferences", "After geofence state " + "save state is: " + loadGeofenceStates(context), "Loc", "Geo");
    }

    public static void saveLocationEvents(Context context, List<LocationEvent> events) {
        try {
            // As with geofence states, a serialisation failure keeps the old stored events, and
            // the log line re-reads them.
            putString(context, LOCATION_EVENTS, EventJson.toJson(events).toString());
        } catch (JSONException e) {
        }

        Logger.debug("LocationPreferences", "After save location events are : " + loadLocationEvents(context), "Loc", "Geo");
    }

    public static void setLocationRequested(Context context, boolean requested) {
        putBoolean(context, LOCATION_REQUESTED, requested);
    }

    public static void setLocationResponsiveness(Context context, long locationResponsiveness) {
        putLong(context, LOCATION_RESPONSIVENESS, locationResponsiveness);
    }

    public static void setLocationsSearchRadius(Context context, int radius) {
        putInt(context, LOCATIONS_SEARCH_RADIUS, radius);
    }

    public static void setMaxLocationsPerSearch(Context context, int maxLocationsPerSearch) {
        putInt(context, MAX_LOCATIONS_PER_SEARCH, maxLocationsPerSearch);
    }

    public static void setMinLocationsPerSearch(Context context, int minLocationsPerSearch) {
        putInt(context, MIN_LOCATIONS_PER_SEARCH, minLocationsPerSearch);
    }

    public static void setRefAreaRadius(Context context, int radius) {
        putInt(context, REF_AREA_RADIUS, radius);
    }

    public static void setSyncInterval(Context context, long interval) {
        // Clamps to a floor of five minutes (300000 ms): asking for 60000 stores 300000, while
        // 900000 is kept as is.
        interval = Math.max(TimeUnit.MINUTES.toMillis(5), interval);
        putLong(context, SYNC_INTERVAL, interval);
    }

    /**
     * Reverses geofenceToJson. The eight core keys are required, and a missing one throws; lat and
     * lng are narrowed to float.
     */
    static GeofenceEntry parseGeofence(JSONObject gfJson) throws JSONException {
        GeofenceEntry result =
                new GeofenceEntry(
                        gfJson.getString("id"),
                        (float) gfJson.getDouble("lat"),
                        (float) gfJson.getDouble("lng"),
                        gfJson.getInt("radius"),
                        gfJson.getInt("dwellTime"),
                        gfJson.getBoolean("entered"),
                        gfJson.getBoolean("dwelled"),
                        gfJson.getBoolean("active"));

        // Without an onDevice key the flag falls back to the active flag; without enterTime it
        // becomes -1.
        result.setOnDevice(gfJson.optBoolean("onDevice", result.isActive()));
        result.setEnterTime(gfJson.optLong("enterTime", -1));

        return result;
    }

    /**
     * Writes the same keys parseGeofence reads, with the loiter delay stored under dwellTime, so
     * the two methods must change together.
     */
    static JSONObject geofenceToJson(GeofenceEntry entry) throws JSONException {
        JSONObject gfJson = new JSONObject();
        gfJson.put("id", entry.getId());
        gfJson.put("lat", entry.getLatitude());
        gfJson.put("lng", entry.getLongitude());
        gfJson.put("radius", entry.getRadius());
        gfJson.put("dwellTime", entry.getLoiterDelay());
        gfJson.put("entered", entry.isEntered());
        gfJson.put("dwelled", entry.isDwelled());
        gfJson.put("active", entry.isActive());
        gfJson.put("onDevice", entry.isOnDevice());
        gfJson.put("enterTime", entry.getEnterTime());
        return gfJson;
    }

    /**
     * One malformed element aborts the whole parse, so loadGeofenceStates returns an empty list
     * rather than the entries that were valid.
     */
    static List<GeofenceEntry> parseGeofences(JSONArray json) throws JSONException {
        List<GeofenceEntry> result = new LinkedList<GeofenceEntry>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject gfJson = json.getJSONObject(i);
            result.add(parseGeofence(gfJson));
        }

        return result;
    }

    static JSONArray geofencesToJson(List<GeofenceEntry> fences) throws JSONException {
        JSONArray json = new JSONArray();
        if (fences != null) {
            for (GeofenceEntry entry : fences) {
                JSONObject gfJson = geofenceToJson(entry);
                json.put(gfJson);
            }
        }

        return json;
    }

    /**
     * Always returns a state object. The stored JSON is applied into the fresh state in place, so
     * if parsing stops partway the sets filled before the failure are kept and the rest stay
     * empty.
     */
    public static LocationsState loadLocationsState(Context context) {
        LocationsState result = new LocationsState(context);

        String jsonStr = getString(context, CURRENT_LOCATIONS_STATE, null);
        if (jsonStr != null) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                result.loadFromJson(json);
            } catch (JSONException e) {

            }
        }

        return result;
    }

    /**
     * Returns null when nothing is stored, when the text is not JSON, or when
     * LocationUtils.parseReferenceArea throws a JSONException.
     */
    static ReferenceArea loadCurrentRefArea(Context context) {
        ReferenceArea result = null;

        String jsonStr = getString(context, CURRENT_REF_AREA, null);
        if (jsonStr != null) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                result = LocationUtils.parseReferenceArea(json);
            } catch (JSONException e) {

            }
        }

        return result;
    }

    public static int getDefaultDwellTime(Context context) {
        return getInt(context, DEFAULT_DWELL_TIME, 60);
    }

    public static List<GeofenceEntry> loadGeofenceStates(Context context) {
        try {
            // The "[]" default makes a missing key parse to an empty list; malformed text also
            // yields an empty LinkedList.
            JSONArray json = new JSONArray(getString(context, GEOFENCE_STATES, "[]"));
            return parseGeofences(json);
        } catch (JSONException e) {
            return new LinkedList<GeofenceEntry>();
        }
    }

    public static List<LocationEvent> loadLocationEvents(Context context) {
        try {
            // The default text is an object, not an array, so with no stored events the
            // constructor throws and the catch returns an empty list. The broad catch also covers
            // failures inside EventJson.fromJson.
            JSONArray json = new JSONArray(getString(context, LOCATION_EVENTS, "{}"));
            return EventJson.fromJson(json);
        } catch (Exception e) {
            return new LinkedList<LocationEvent>();
        }
    }

    /**
     * Process-wide store shared by every caller. It is built from preferences only on first use,
     * so later calls ignore their context and never reload.
     */
    private static LocationEventStore eventStore = null;

    public static LocationEventStore getEventStore(Context context) {
        if (eventStore == null) {
            List<LocationEvent> pendingEvents = loadLocationEvents(context);
            eventStore = new LocationEventStore(pendingEvents);
        }
        return eventStore;
    }

    static int getLocationsSearchRadius(Context context) {
        return getInt(context, LOCATIONS_SEARCH_RADIUS, 2000);
    }

    static int getMaxLocationsPerSearch(Context context) {
        return getInt(context, MAX_LOCATIONS_PER_SEARCH, 10);
    }

    static int getMinLocationsPerSearch(Context context) {
        return getInt(context, MIN_LOCATIONS_PER_SEARCH, 1);
    }

    /**
     * Builds the locations endpoint URL for the registered app, user and channel.
     */
    static class ApiUrlBuilder extends UrlBuilder {
        final String buildDefaultUrl(Context context) {
            String base = getServerUrl();
            return buildUrl(base, context);
        }

        final String buildUrl(String base, Context context) {
            AppInfo appInfo = SdkManager.getRegistrationHandler().getAppInfo(context);

            String uuid = BeaconScanSettings.getUuid(context);
            String params = "";
            // The uuid query parameter is added only when beacon settings hold a UUID; otherwise
            // the last argument passed is an empty string.
            if (uuid != null) {
                params = "?" + "uuid=" + uuid;
            }

            // Path segments and the optional query are handed to the inherited varargs buildUrl.
            // The app key, user id and channel id are read from the registration handler on each
            // call.
            String url = buildUrl(base, "dla", "1.0", "apps",
                    SdkManager.getRegistrationHandler().getAppKey(context), "users",
                    appInfo.getUserId(), "channels",
                    appInfo.getChannelId(), "locations", params);
            return url;
        }
    }

    static final ApiUrlBuilder urlBuilder = new ApiUrlBuilder();
    // service states

    public static class LocationsState {
        /**
         * active is written by toJson but not read by loadFromJson, so a state from
         * loadLocationsState always starts inactive.
         */
        private boolean active = false;
        private Location lastLocation = null;
        private int radius = -1;

        /**
         * Ids are the raw id for plain geofences and "custom_" plus the id for CustomLocation, in
         * every set and in GeofenceStore lookups. Apart from loading, activeIds gains ids only in
         * addGeofences and loses them only in removeGeofences.
         */
        private Set<String> activeIds = new HashSet<String>();
        private Set<String> toAddIds = new HashSet<String>();
        private Set<String> toRemoveIds = new HashSet<String>();

        /**
         * The batch in progress: a snapshot copied from toAddIds or toRemoveIds by the begin
         * methods, emptied when the batch finishes.
         */
        private Set<String> currentTaskIds = new HashSet<String>();
        /**
         * Ids of fences that are neither plain geofences nor custom locations, replaced wholesale
         * on each updateState.
         */
        private Set<String> trackedIBeacons = new HashSet<String>();

        /**
         * Obtained once at construction; the updateGeofence calls on it record an active flag and
         * an on-device flag for each id.
         */
        private GeofenceStore geofenceStore;

        public LocationsState(Context context) {
            geofenceStore = GeofenceStore.getInstance(context);
        }

        public void beginAddTasks() {
            // Copies toAddIds instead of sharing it, so ids queued while the batch runs are not
            // part of it and stay queued after addGeofences clears the batch.
            currentTaskIds = new HashSet<String>(toAddIds);
        }

        /**
         * @param jsonObject
         * @throws JSONException
         * @see #toJson
         */
        void loadFromJson(JSONObject jsonObject) throws JSONException {
            // Coordinates are stored as strings and parsed as float, so restored values keep only
            // float precision; a latitude without a longitude throws.
            if (jsonObject.has("latitude")) {
                lastLocation = new Location("");
                float latFloat = Float.parseFloat(jsonObject.getString("latitude"));
                lastLocation.setLatitude(latFloat);
                float lonFloat = Float.parseFloat(jsonObject.getString("longitude"));
                lastLocation.setLongitude(lonFloat);
            }

            // Every key from radius on is required, and a missing one throws, leaving only the
            // sets loaded so far. Ids are added to the existing sets, not replacing them.
            radius = jsonObject.getInt("radius");

            JSONArray array = jsonObject.getJSONArray("activeIds");
            for (int i = 0; i < array.length(); i++) {
                activeIds.add(array.getString(i));
            }

            array = jsonObject.getJSONArray("toAddIds");
            for (int i = 0; i < array.length(); i++) {
                toAddIds.add(array.getString(i));
            }

            array = jsonObject.getJSONArray("toRemoveIds");
            for (int i = 0; i < array.length(); i++) {
                toRemoveIds.add(array.getString(i));
            }

            array = jsonObject.getJSONArray("currentTaskIds");
            for (int i = 0; i < array.length(); i++) {
                currentTaskIds.add(array.getString(i));
            }

            array = jsonObject.getJSONArray("trackedIBeacons");
            for (int i = 0; i < array.length(); i++) {
                trackedIBeacons.add(array.getString(i));
            }
        }

        /**
         * Marks the given ids active, removes them from toAddIds and records them in the store
         * with the given on-device flag. The batch is cleared even when fenceIds is null, so a
         * null call only ends the batch.
         */
        public void addGeofences(String[] fenceIds, boolean onDevice) {
            if (fenceIds != null) {
                for (int i = 0; i < fenceIds.length; i++) {
                    String id = fenceIds[i];
                    activeIds.add(id);

                    toAddIds.remove(id);

                    geofenceStore.updateGeofence(id, true, onDevice);
                }
            }

            currentTaskIds.clear();

            try {
                Logger.debug("LocationsState", "After geofences add state is: " + toJson());
            } catch (JSONException e) {
            }
        }

        /**
         * Unlike addGeofences, this acts on the current batch, so beginRemoveTasks must run first;
         * after beginAddTasks it would deactivate the add batch instead. Each id leaves activeIds
         * and toRemoveIds and is stored as inactive and off the device.
         */
        public void removeGeofences() {
            for (String id : currentTaskIds) {
                activeIds.remove(id);

                toRemoveIds.remove(id);

                geofenceStore.updateGeofence(id, false, false);
            }

            currentTaskIds.clear();

            try {
                Logger.debug("LocationsState", "After geofences remove state is: " + toJson());
            } catch (JSONException e) {
            }
        }

        /**
         * The getters return the live sets, not copies, so a caller that modifies them changes
         * this state directly.
         */
        public Set<String> getActiveIds() {
            return activeIds;
        }

        public Set<String> getCurrentTaskIds() {
            return currentTaskIds;
        }

        public Set<String> getToAddIds() {
            return toAddIds;
        }

        public Set<String> getToRemoveIds() {
            return toRemoveIds;
        }

        public Location getLastLocation() {
            return lastLocation;
        }

        public int getRadius() {
            return radius;
        }

        public Set<String> getTrackedIBeacons() {
            return trackedIBeacons;
        }

        public boolean isActive() {
            return active;
        }

        public void beginRemoveTasks() {
            currentTaskIds = new HashSet<String>(toRemoveIds);
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        /**
         * Re-queues only the listed fences that are already active. Each is marked active in the
         * store and keeps its stored on-device flag, which is false when no entry exists; inactive
         * fences in the list are skipped.
         */
        public void queueAddedGeofences(Context context, List<Geofence> geofencesInQueue) {
            for (Geofence geofence : geofencesInQueue) {
                String id = geofence.getId();
                if (geofence instanceof CustomLocation) {
                    id = "custom_" + id;
                }
                if (activeIds.contains(id)) {
                    GeofenceStore geofenceStore = GeofenceStore.getInstance(context);
                    GeofenceEntry geofenceEntry = geofenceStore.getGeofence(id);
                    geofenceStore.updateGeofence(id, true, geofenceEntry != null && geofenceEntry.isOnDevice());

                    toAddIds.add(id);
                }
            }
        }

        public void clearCurrentTasks() {
            currentTaskIds.clear();
        }

        /** @see LocationPreferences#CURRENT_LOCATIONS_STATE */
        JSONObject toJson() throws JSONException {
            // Each array follows HashSet iteration, so the order of ids in it carries no meaning.
            JSONObject jsonObject = new JSONObject();

            // The location is omitted when unknown, and loadFromJson then leaves lastLocation
            // null.
            if (lastLocation != null) {
                jsonObject.put("latitude", String.valueOf(lastLocation.getLatitude()));
                jsonObject.put("longitude", String.valueOf(lastLocation.getLongitude()));
            }

            jsonObject.put("radius", radius);

            jsonObject.put("active", active);

            jsonObject.put("activeIds", new JSONArray(activeIds));

            jsonObject.put("toAddIds", new JSONArray(toAddIds));

            jsonObject.put("toRemoveIds", new JSONArray(toRemoveIds));

            jsonObject.put("currentTaskIds", new JSONArray(currentTaskIds));

            jsonObject.put("trackedIBeacons", new JSONArray(trackedIBeacons));

            return jsonObject;
        }

        /**
         * Fences that are neither PlainGeofence nor CustomLocation are treated as iBeacons. That list
         * is rebuilt on every call.
         */
        public void updateState(Context context, Location l, int radius, List<Geofence> fences) {
            // Cleared first, so beacons missing from the new list are forgotten.
            trackedIBeacons.clear();

            this.lastLocation = l;
            this.radius = radius;

            // foundIds collects the plain and custom ids seen in this call. Neither queue is
            // cleared here, so ids from earlier calls stay queued until addGeofences or
            // removeGeofences processes them.
            Set<String> foundIds = new HashSet<String>();
            // Example: activeIds {A, custom_B}, fences plain A, CustomLocation C and beacon X. X
            // goes to trackedIBeacons, custom_C is new and queued to add, and A is queued only if
            // its store entry exists and is off the device. The second loop then queues custom_B
            // for removal because it was not found.
            for (Geofence fence : fences) {
                if (!(fence instanceof PlainGeofence || fence instanceof CustomLocation)) {
                    trackedIBeacons.add(fence.getId());
                } else {
                    String id = fence.getId();
                    if (fence instanceof CustomLocation) {
                        id = "custom_" + id;
                    }
                    foundIds.add(id);

                    // add auto-match to queue, but don't add again
                    GeofenceEntry geoEntry = GeofenceStore.getInstance(context).getGeofence(id);
                    // Queued when not yet active, or when active but the store says it is not on
                    // the device. An active id with no store entry is left alone.
                    if (!activeIds.contains(id)
                            || (geoEntry != null && !geoEntry.isOnDevice())) {
                        Logger.debug("LocationsState", "Geofence add queue: +" + id);
                        GeofenceStore geofenceStore = GeofenceStore.getInstance(context);
                        GeofenceEntry geofenceEntry = geofenceStore.getGeofence(id);
                        // The store entry is set active before the add runs and keeps its current
                        // on-device flag.
                        geofenceStore.updateGeofence(id, true, geofenceEntry != null && geofenceEntry.isOnDevice());

                        toAddIds.add(id);
                    } else {
                        Logger.debug("LocationsState", "Geofence add queue: ignoring already active - " + id);
                    }
                }
            }

            // queue active ids that were not found for removal
            for (String id : activeIds) {
                if (!foundIds.contains(id)) {
                    toRemoveIds.add(id);
                } else {
                    // Found ids that are off the device are queued again, repeating the first
                    // loop's check; toAddIds is a set, so the second add has no effect.
                    GeofenceEntry geoEntry = GeofenceStore.getInstance(context).getGeofence(id);
                    if (geoEntry != null && !geoEntry.isOnDevice()) {
                        toAddIds.add(id);
                    }
                }
            }
        }

    }

    /**
     * Holds a synced area: a location, a second realLocation, a radius and the last sync time,
     * which is the only field that can change after construction.
     */
    public static class ReferenceArea {

        private Location location;
        private Location realLocation;
        private int radius;
        private Date lastSynched;

        public ReferenceArea(Location location, Location realLocation, int radius, Date lastSync) {
            this.location = location;
            this.realLocation = realLocation;
            this.radius = radius;
            this.lastSynched = lastSync;
        }

        public Date getLastSynched() {
            return lastSynched;
        }

        public Location getLocation() {
            return location;
        }

        public int getRadius() {
            return radius;
        }

        public Location getRealLocation() {
            return realLocation;
        }

        public void setLastSynched(Date now) {
            this.lastSynched = now;
        }

        @Override
        public String toString() {
            return "ReferenceArea{"
                    + "location=" + location
                    + ", realLocation=" + realLocation
                    + ", radius=" + radius
                    + ", lastSynched=" + DateUtils.toSafeString(lastSynched)
                    + '}';
        }
    }

    /**
     * Keeps pending events in one ordered list, which is the one persisted, plus an index by the
     * locationId attribute that shares the same event objects.
     */
    public static class LocationEventStore {
        private List<LocationEvent> events;
        private Map<String, List<LocationEvent>> eventsById;

        /**
         * The given list becomes the backing list without copying, so changes here also appear in
         * the caller's list. Events without a locationId stay in that list but are not indexed, so
         * they are never trimmed.
         */
        public LocationEventStore(List<LocationEvent> pendingEvents) {
            this.events = pendingEvents;
            eventsById = new HashMap<String, List<LocationEvent>>();
            for (LocationEvent e : pendingEvents) {
                String locId = getLocationId(e);
                if (locId != null) {
                    List<LocationEvent> list = getOrCreateList(locId);
                    list.add(e);
                }
            }
        }

        private List<LocationEvent> getOrCreateList(String locId) {
            List<LocationEvent> list = eventsById.get(locId);
            if (list == null) {
                list = new LinkedList<LocationEvent>();
                eventsById.put(locId, list);
            }
            return list;
        }

        private String getLocationId(LocationEvent e) {
            if (e.getAttributes() != null) {
                for (Attribute a : e.getAttributes()) {
                    if ("locationId".equals(a.getKey())) { // $NON-NLS-1$
                        return (String) a.getValue();
                    }
                }
            }
            return null;
        }

        private boolean isEnter(LocationEvent e) {
            return "enter".equals(e.getName()); // $NON-NLS-1$
        }

        private boolean isExit(LocationEvent e) {
            return "exit".equals(e.getName()); // $NON-NLS-1$
        }

        /**
         * Works on one location's events in order. It acts only when both enters and exits exist
         * and at least one kind occurs more than once. Each discarded event is removed from this
         * list and from the main list. Events with other names count in the index ranges and can
         * be discarded too.
         */
        private void discardAmbiguousEvents(List<LocationEvent> list) {
            List<Integer> entries = new LinkedList<Integer>();
            List<Integer> exits = new LinkedList<Integer>();

            for (int i = 0; i < list.size(); i++) {
                LocationEvent e = list.get(i);
                if (isEnter(e)) {
                    entries.add(i);
                } else if (isExit(e)) {
                    exits.add(i);
                }
            }
            Logger.debug("LocationPreferences", "Events entries / exits indices: " + entries + ", " + exits, "Loc", "Evt");

            if (!exits.isEmpty() && !entries.isEmpty()) {
                if (entries.size() > 1 || exits.size() > 1) {
                    Logger.debug("LocationPreferences", "Detected multiple entries / exits", "Loc", "Evt");

                    // These are positions in list, taken before any removal.
                    int lastExit = exits.get(exits.size() - 1);
                    int lastEntry = entries.get(entries.size() - 1);
                    int firstExit = exits.get(0);
                    if (lastEntry > lastExit) {

                        // Example: enter, exit, enter, enter has enters at 0, 2 and 3 and one
                        // exit, so the three events before index 3 go, leaving the final enter.
                        if (entries.size() > exits.size()) {
                            // discard all events before last entry
                            for (int i = 0; i < lastEntry; i++) {
                                LocationEvent discarded = list.remove(0);
                                Logger.debug("LocationPreferences", "Discarding event before last enter: " + discarded, "Loc", "Evt");
                                events.remove(discarded);
                            }
                        } else {
                            // discard all events after first exit and before last entry
                            int index = firstExit + 1;
                            // Example: exit, enter, exit, enter has two of each; index is 1 and
                            // the loop removes position 1 twice, dropping the middle enter and
                            // exit and leaving exit, enter. Removing at a fixed index works
                            // because each removal shifts the rest left.
                            for (int i = index; i < lastEntry; i++) {
                                LocationEvent discarded = list.remove(index);
                                Logger.debug("LocationPreferences", "Discarding event after first exit and before last enter: " + discarded, "Loc", "Evt");
                                events.remove(discarded);
                            }
                        }
                    } else {
                        // Example: exit, enter, exit has exits at 0 and 2 and one enter, so the
                        // two events before index 2 go, leaving the last exit. With equal counts
                        // ending on an exit, such as enter, exit, enter, exit, every event for the
                        // id is dropped.
                        if (exits.size() > entries.size()) {
                            // discard all events before last exit
                            for (int i = 0; i < lastExit; i++) {
                                LocationEvent discarded = list.remove(0);
                                Logger.debug("LocationPreferences", "Discarding event before last exit: " + discarded, "Loc", "Evt");
                                events.remove(discarded);
                            }
                        } else {
                            // discard all events
                            events.removeAll(list);
                            Logger.debug("LocationPreferences", "Discarding all events: " + list, "Loc", "Evt");
                            list.clear();
                        }
                    }
                }
            }
        }

        /**
         * Events without a locationId are ignored entirely: not indexed, not kept and not saved.
         * Each accepted event rewrites the whole stored event list.
         */
        public void addEvent(Context context, LocationEvent e) {
            String locId = getLocationId(e);
            if (locId != null) {
                List<LocationEvent> list = getOrCreateList(locId);
                list.add(e);

                events.add(e);

                saveLocationEvents(context, events);
            }
        }

        /**
         * Empties both views and persists the empty list, so a later loadLocationEvents returns no
         * events.
         */
        public void clearEvents(Context context) {
            events.clear();
            eventsById.clear();
            saveLocationEvents(context, events);
        }

        /**
         * Trims each location's events with discardAmbiguousEvents, then returns the live backing
         * list, not a copy. The trimmed list is not written to preferences here; the next addEvent
         * or clearEvents persists it.
         */
        public List<LocationEvent> getPendingEvents() {
            for (String locId : eventsById.keySet()) {
                List<LocationEvent> list = eventsById.get(locId);
                Logger.debug("LocationPreferences", "Pending events for id " + locId + " are " + list, "Loc", "Evt");
                if (list != null) {
                    discardAmbiguousEvents(list);
                }
            }
            return events;
        }

    }
}
