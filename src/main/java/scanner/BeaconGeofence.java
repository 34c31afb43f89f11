/*
 * Holds the uuid, major and minor that ScanLocationCallback compares against parsed advertisement
 * frames. Position and dwell time go to the base geofence, and toString extends the base text with
 * the three identifiers.
 */
package scanner;

import app.geofence.BaseGeofence;

/**
 * An iBeacon region: a point (radius 0) identified by uuid, major and minor.
 */
public class BeaconGeofence extends BaseGeofence {
    private String uuid;
    private int major;
    private int minor;

    public BeaconGeofence(String id, String uuid, int major, int minor, float latitude, float longitude, int dwellTime) {
        // The radius is fixed at 0, so a beacon region has no extent of its own.
        super(id, latitude, longitude, 0, dwellTime);
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return super.toString() + " uuid: " + uuid + " major: " + major + " minor: " + minor;
    }
}
