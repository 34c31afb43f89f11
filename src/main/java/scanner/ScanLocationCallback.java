/*
 * Receives each advertisement from a scan, parses it with parseFrame, drops frames whose UUID
 * differs from the stored one, and looks up the matching tracked beacon geofence in the database.
 * A beacon's first frame records its enter time and queues an enter event. A later frame at least
 * the loiter delay after entry queues a single dwell event. When a completed scan stops, each
 * region missing from this instance's seen set gets an exit event and loses its state, and then
 * the state is saved. The shared maps and seen are read and written under the class lock.
 */
package scanner;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.geofence.BaseGeofence;
import app.geofence.GeofenceDatabase;
import app.geofence.GeofenceEventsService;
import app.geofence.LocationPreferences;
import app.log.Logger;
import app.sdk.support.PreferenceHelper;

/**
 * Turns iBeacon frames of the tracked beacons into enter and dwell events, and sends exit for the
 * beacons not seen during a completed scan. The state of the beacon regions (id to enter time, and
 * which dwelled) is shared process-wide and persisted by saveState.
 */
public class ScanLocationCallback implements BluetoothScanService.ScanListener {
    /**
     * Preference key holding the JSON that saveState writes and loadState reads.
     */
    static final String BEACON_STATES = "BEACON_STATES";

    /**
     * Maps a region id to its wall-clock entry time in ms. It is null until the first loadState
     * fills it from preferences.
     */
    private static Map<String, Long> inside;
    /**
     * Ids of entered regions that have already sent dwell. This stays a subset of the keys of
     * inside, because dwell is added only for entered ids and exit removes an id from both.
     */
    private static Set<String> dwelled;

    private final Context context;
    /**
     * Region ids seen since onScanStarted. The set belongs to this instance, unlike inside and
     * dwelled.
     */
    private final Set<String> seen = new HashSet<String>();

    public ScanLocationCallback(Context context) {
        // Falls back to the given context when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void onScanStarted() {
        synchronized (ScanLocationCallback.class) {
            // Cleared at every scan start, so exit detection counts only frames from the current
            // scan.
            seen.clear();
        }
    }

    @Override
    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Frame frame = parseFrame(scanRecord);
        if (frame == null) {
            return;
        }
        String uuid = BeaconScanSettings.getUuid(context);
        // With no UUID stored, frames of any UUID go on to the database lookup; the comparison
        // ignores case.
        if (uuid != null && !uuid.equalsIgnoreCase(frame.uuid)) {
            return;
        }
        BeaconGeofence beacon = findTrackedBeacon(frame);
        if (beacon == null) {
            return;
        }
        String id = beacon.getId();
        long now = System.currentTimeMillis();
        synchronized (ScanLocationCallback.class) {
            // Lazy load: the first caller in the process reads the persisted state, and later
            // calls return at once.
            loadState(context);
            seen.add(id);
            Long enterTime = inside.get(id);
            // Enter is sent once per stay, and later frames fall to the dwell branch. Example:
            // with a loiter delay of 60 and entry at t ms, dwell goes out on the first frame at t
            // + 60,000 ms or later. Changes made here stay in memory until the save at the end of
            // onScanStopped.
            if (enterTime == null) {
                inside.put(id, now);
                Logger.debug("@Location.@Bluetooth.@Scanner", "Entered iBeacon region " + beacon, "Bcn");
                GeofenceEventsService.queueAndSendEvent(context, "ibeacon", id, "enter");
            } else if (!dwelled.contains(id) && now - enterTime >= beacon.getLoiterDelay() * 1000L) {
                dwelled.add(id);
                Logger.debug("@Location.@Bluetooth.@Scanner", "Dwelled in iBeacon region " + beacon, "Bcn");
                GeofenceEventsService.queueAndSendEvent(context, "ibeacon", id, "dwell");
            }
        }
    }

    /**
     * Only a scan that ran its full duration tells which beacons are out of range.
     */
    @Override
    public void onScanStopped(boolean stoppedByCaller) {
        if (!stoppedByCaller) {
            return;
        }
        synchronized (ScanLocationCallback.class) {
            loadState(context);
            // Removing through the iterator keeps the walk over keySet valid while entries are
            // dropped.
            Iterator<String> ids = inside.keySet().iterator();
            while (ids.hasNext()) {
                String id = ids.next();
                if (!seen.contains(id)) {
                    ids.remove();
                    dwelled.remove(id);
                    Logger.debug("@Location.@Bluetooth.@Scanner", "Exited iBeacon region " + id, "Bcn");
                    GeofenceEventsService.queueAndSendEvent(context, "ibeacon", id, "exit");
                }
            }
            // Saved after every completed scan. This also persists the enters and dwells recorded
            // by onScanResult since the last save.
            saveState(context);
        }
    }

    public static void saveState(Context context) {
        synchronized (ScanLocationCallback.class) {
            // Nothing has been loaded yet, so nothing is written and the stored state stays as it
            // was.
            if (inside == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject();
                // Written as {id: {enterTime, dwelled}}, the shape loadState reads back.
                for (Map.Entry<String, Long> entry : inside.entrySet()) {
                    JSONObject state = new JSONObject();
                    state.put("enterTime", entry.getValue());
                    state.put("dwelled", dwelled.contains(entry.getKey()));
                    json.put(entry.getKey(), state);
                }
                PreferenceHelper.putString(context, BEACON_STATES, json.toString());
            } catch (JSONException e) {
                Logger.error("@Location.@Bluetooth.@Scanner", "Failed to save iBeacon states", e, "Bcn");
            }
        }
    }

    private static void loadState(Context context) {
        // Callers already hold the class lock; this method does not take it itself.
        if (inside != null) {
            return;
        }
        inside = new HashMap<String, Long>();
        dwelled = new HashSet<String>();
        try {
            // A missing entry reads as "{}", which gives empty state. On a JSON error the maps
            // keep whatever entries were read before it.
            JSONObject json = new JSONObject(PreferenceHelper.getString(context, BEACON_STATES, "{}"));
            Iterator<String> ids = json.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject state = json.getJSONObject(id);
                inside.put(id, state.getLong("enterTime"));
                if (state.getBoolean("dwelled")) {
                    dwelled.add(id);
                }
            }
        } catch (JSONException e) {
            Logger.error("@Location.@Bluetooth.@Scanner", "Failed to load iBeacon states", e, "Bcn");
        }
    }

    private BeaconGeofence findTrackedBeacon(Frame frame) {
        Set<String> tracked = LocationPreferences.loadLocationsState(context).getTrackedIBeacons();
        // With no tracked beacons, no database query is made.
        if (tracked.isEmpty()) {
            return null;
        }
        GeofenceDatabase.GeofenceCursor cursor = GeofenceDatabase.getInstance(context).queryGeofences(tracked);
        try {
            if (cursor.getCount() > 0) {
                // Reads the row at the cursor's current position before each moveToNext. The first
                // beacon whose uuid (ignoring case), major and minor all match is returned.
                do {
                    BaseGeofence geofence = cursor.readGeofence();
                    if (geofence instanceof BeaconGeofence) {
                        BeaconGeofence beacon = (BeaconGeofence) geofence;
                        if (beacon.getUuid().equalsIgnoreCase(frame.uuid) && beacon.getMajor() == frame.major && beacon.getMinor() == frame.minor) {
                            return beacon;
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // Runs on every exit from the try, including the early return on a match.
            cursor.close();
        }
        return null;
    }

    /**
     * Finds the iBeacon manufacturer data (Apple 0x004C, type 0x02, length 0x15) among the
     * advertisement structures; null when the record carries none.
     */
    static Frame parseFrame(byte[] record) {
        int i = 0;
        while (record != null && i < record.length) {
            // Each advertisement structure is a length byte followed by that many bytes, the type
            // byte first. Masking with 0xFF reads the byte as unsigned.
            int length = record[i] & 0xFF;
            // A zero length ends the data. A structure whose last byte, at i + length, falls
            // outside the record also ends the walk.
            if (length == 0 || i + length >= record.length) {
                break;
            }
            // The length check guarantees that every byte read below, up to i + 25, lies inside
            // the record.
            if (length >= 26 && (record[i + 1] & 0xFF) == 0xFF && (record[i + 2] & 0xFF) == 0x4C && record[i + 3] == 0
                    && record[i + 4] == 0x02 && record[i + 5] == 0x15) {
                long msb = 0;
                long lsb = 0;
                // The UUID bytes sit at i + 6 through i + 21. The first eight build the high long
                // and the next eight the low long, most significant byte first.
                for (int j = 0; j < 8; j++) {
                    msb = (msb << 8) | (record[i + 6 + j] & 0xFF);
                    lsb = (lsb << 8) | (record[i + 14 + j] & 0xFF);
                }
                Frame frame = new Frame();
                frame.uuid = new UUID(msb, lsb).toString();
                // Major and minor are big-endian 16-bit values; for example, bytes 0x12 and 0x34
                // give 0x1234 = 4660.
                frame.major = ((record[i + 22] & 0xFF) << 8) | (record[i + 23] & 0xFF);
                frame.minor = ((record[i + 24] & 0xFF) << 8) | (record[i + 25] & 0xFF);
                return frame;
            }
            // Steps over the length byte and its structure. Example: length 2 at i = 0 puts the
            // next structure at index 3.
            i += length + 1;
        }
        return null;
    }

    static class Frame {
        String uuid;
        int major;
        int minor;
    }
}
