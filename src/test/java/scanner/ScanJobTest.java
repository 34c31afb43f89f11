/*
 * Robolectric tests of beacon scanning, built on LocationTestBase (context, location(), runJob(),
 * pending(), events()). The first test tracks one beacon region and feeds hand-built iBeacon
 * advertisements into the LE scan callbacks a ScanJob started. It then checks that the scan stops
 * after the background duration, the next job is due 300001 ms later, a window without the beacon
 * gives an exit, and with Bluetooth off a scanUnavailable event is queued. The second test checks
 * that BluetoothScanService, once location is off, stops its scan at the timed stop and keeps no
 * pending task.
 */
package scanner;

import static org.junit.Assert.*;
import static app.geofence.LocationPreferences.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.*;
import android.database.Cursor;
import android.os.Looper;

import app.geofence.*;
import app.sdk.support.PreferenceHelper;
import co.ralbevio.mobile.push.sdk.db.Provider;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class ScanJobTest extends LocationTestBase {
    private static final String BEACON = "6a1f0b2e-3c4d-4e5f-8a9b-0c1d2e3f4a5b";

    // An advertisement with flags and the iBeacon manufacturer data (Apple 0x004C, 0x02 0x15).
    private static byte[] ibeacon(int minor) {
        UUID u = UUID.fromString(BEACON);
        // 9 header bytes, 16 UUID bytes, two 2-byte shorts and one final byte make 9 + 16 + 4 + 1
        // = 30, so array() is filled exactly.
        ByteBuffer b = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        // The first short is always 1 and the second is the argument, so minor 7 matches b1 and
        // minor 8 does not.
        return b.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).putShort((short) 1).putShort((short) minor).put((byte) -59).array();
    }

    @Test
    public void scanJobsTurnTrackedBeaconFramesIntoEnterAndExit() throws Exception {
                PreferenceHelper.putString(context, "userId", null); // events stay queued
        setLocationsEnabled(context, true);
        BeaconGeofence b1 = new BeaconGeofence("b1", BEACON, 1, 7, 52.09f, 5.12f, 60);
        GeofenceDatabase.getInstance(context).addBeaconRegion(b1, LocationUtils.boundingBox(52.09f, 5.12f, 0));
        LocationsState state = loadLocationsState(context);
        // The saved state places the device at b1's coordinates with b1 in the region list, so b1
        // counts as tracked.
        state.updateState(context, location(52.09, 5.12), 500, Arrays.asList(b1));
        saveCurrentLocationsState(context, state);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BeaconScanSettings.setEnabled(context, true);
        BluetoothScanService.startScanner(context);

        // The first ScanJob run starts the LE scan; every callback it registered gets both frames
        // below.
        runJob(ScanJob.class);
        for (int minor : new int[]{8, 7}) { // an untracked beacon, then b1
            ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(ibeacon(minor)), -60, 0);
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) callback.onScanResult(1, result);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30001)); // the background scan duration
        // After the window no scan is active; a null scanner also counts as none.
        assertTrue(adapter.getBluetoothLeScanner() == null || shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertEquals(300001, pending(ScanJob.class).getMinLatencyMillis());

        runJob(ScanJob.class); // b1 is not seen again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30001));
        // Only the tracked minor-7 frame produced an enter, and the second window without it
        // produced the exit; minor 8 left no event.
        assertEquals(Arrays.asList("ibeacon enter b1", "ibeacon exit b1"), events());

        // Bluetooth off: no scan, the availability change is queued as an event
        shadowOf(adapter).setEnabled(false);
        runJob(ScanJob.class);
        // The event table is read directly because with no userId events stay queued; moveToLast
        // picks the newest row.
        try (Cursor c = context.getContentResolver().query(new Provider.ProviderUris(context).eventsUri(), new String[]{"type", "name", "attributes"}, null, null, null)) {
            assertTrue(c.moveToLast());
            assertEquals("bluetooth scanUnavailable", c.getString(0) + " " + c.getString(1));
            assertTrue(c.getString(2).contains("bluetooth_off"));
        }
    }

    @Test
    public void theScanServiceStopsItsScanAndSchedulesNoOtherOnceLocationIsOff() {
        // The static flag is reset first, so the service's start does not depend on state left
        // from another test.
        ReflectionHelpers.setStaticField(BluetoothScanService.class, "scanning", false);
        setLocationsEnabled(context, true);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BeaconScanSettings.setEnabled(context, true);
        // startCommand(0, 1) delivers onStartCommand with flags 0 and startId 1; exactly one
        // active scan should follow.
        BluetoothScanService service = Robolectric.buildService(BluetoothScanService.class).create().startCommand(0, 1).get();
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());

        setLocationsEnabled(context, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30001)); // the timed stop
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        // After the stop, no follow-up task is left pending.
        assertNull(ReflectionHelpers.getField(service, "pendingTask"));
    }
}
