/*
 * Reads and writes the beacon scanner's stored values through PreferenceHelper, each under its own
 * key. Each getter returns its default until the matching setter stores a value. isEnabled,
 * isIBeaconsEnabled and isScannerEnabled all read the same flag, so they always agree.
 */
package scanner;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import app.sdk.support.PreferenceHelper;

/**
 * Stored iBeacon scan settings (durations and intervals in ms) and the state of the scan chain.
 */
public class BeaconScanSettings extends PreferenceHelper {
    /**
     * Package-visible keys; each getter and setter pair below uses exactly one of them.
     */
    static final String SCANNER_ENABLED = "BEACON_SCANNER_ENABLED";
    static final String UUID = "BEACON_UUID";
    static final String FOREGROUND_SCAN_DURATION = "BEACON_FOREGROUND_SCAN_DURATION";
    static final String FOREGROUND_SCAN_INTERVAL = "BEACON_FOREGROUND_SCAN_INTERVAL";
    static final String BACKGROUND_SCAN_DURATION = "BEACON_BACKGROUND_SCAN_DURATION";
    static final String BACKGROUND_SCAN_INTERVAL = "BEACON_BACKGROUND_SCAN_INTERVAL";
    static final String TASK_ID = "BEACON_SCAN_TASK_ID";
    static final String NEXT_SCAN_TIME = "BEACON_NEXT_SCAN_TIME";

    public static boolean isEnabled(Context context) {
        return getBoolean(context, SCANNER_ENABLED, false);
    }

    public static boolean isIBeaconsEnabled(Context context) {
        return isEnabled(context);
    }

    public static boolean isScannerEnabled(Context context) {
        return isEnabled(context);
    }

    /**
     * Enabling is refused (stored as false) on a device without a Bluetooth adapter.
     */
    public static void setEnabled(Context context, boolean enabled) {
        if (enabled) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            // A missing BluetoothManager or a null adapter turns a requested true into false. A
            // requested false is stored without this check.
            enabled = manager != null && manager.getAdapter() != null;
        }
        putBoolean(context, SCANNER_ENABLED, enabled);
    }

    public static String getUuid(Context context) {
        // null means no UUID has been set; ScanLocationCallback then accepts frames of any UUID.
        return getString(context, UUID, null);
    }

    public static void setUuid(Context context, String uuid) {
        putString(context, UUID, uuid);
    }

    public static long getForegroundScanDuration(Context context) {
        // The foreground default is a 5,000 ms scan; with the interval below, that is one scan
        // every 30,000 ms.
        return getLong(context, FOREGROUND_SCAN_DURATION, 5000);
    }

    public static void setForegroundScanDuration(Context context, long duration) {
        putLong(context, FOREGROUND_SCAN_DURATION, duration);
    }

    public static long getForegroundScanInterval(Context context) {
        return getLong(context, FOREGROUND_SCAN_INTERVAL, 30000);
    }

    public static void setForegroundScanInterval(Context context, long interval) {
        putLong(context, FOREGROUND_SCAN_INTERVAL, interval);
    }

    public static long getBackgroundScanDuration(Context context) {
        // Background defaults are longer: a 30,000 ms scan every 300,000 ms (5 minutes), against
        // 5,000 ms every 30,000 ms in the foreground.
        return getLong(context, BACKGROUND_SCAN_DURATION, 30000);
    }

    public static void setBackgroundScanDuration(Context context, long duration) {
        putLong(context, BACKGROUND_SCAN_DURATION, duration);
    }

    public static long getBackgroundScanInterval(Context context) {
        return getLong(context, BACKGROUND_SCAN_INTERVAL, 300000);
    }

    public static void setBackgroundScanInterval(Context context, long interval) {
        putLong(context, BACKGROUND_SCAN_INTERVAL, interval);
    }

    public static String getTaskId(Context context) {
        // null means no task id has been saved.
        return getString(context, TASK_ID, null);
    }

    public static void saveTaskId(Context context, String taskId) {
        putString(context, TASK_ID, taskId);
    }

    public static long getNextScanTime(Context context) {
        // Returns 0 until a next scan time has been saved.
        return getLong(context, NEXT_SCAN_TIME, 0);
    }

    public static void saveNextScanTime(Context context, long nextScanTime) {
        putLong(context, NEXT_SCAN_TIME, nextScanTime);
    }
}
