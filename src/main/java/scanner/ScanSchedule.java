/*
 * Wraps one BLE scan for the scan chain. start() checks that locations and the scanner are enabled
 * and that Bluetooth is present and on. It then starts an unfiltered LE scan and calls
 * onScanStarted on each added listener. Each advertisement that has a scan record is forwarded to
 * every listener as raw bytes, and batched results are forwarded one by one. stop() ends the scan
 * and calls onScanStopped on each listener. A failure sets failed and posts the stop task to the
 * handler at once. Listeners must be added before start to hear onScanStarted.
 */
package scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.LinkedList;
import java.util.List;

import app.geofence.LocationPreferences;
import app.log.Logger;

/**
 * One BLE scan of the ScanJob chain: started by start(), stopped by the stop task through
 * ScanRunnable.ScanControl. Results go to the added callbacks; a failed scan runs the stop task at
 * once.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScanSchedule {
    private final Context context;
    private final Handler handler;
    private final Runnable stopTask;
    private final List<BluetoothScanService.ScanListener> callbacks = new LinkedList<BluetoothScanService.ScanListener>();
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private boolean failed = false;

    public ScanSchedule(Context context, Handler handler, Runnable stopTask) {
        this.context = context;
        this.handler = handler;
        this.stopTask = stopTask;
    }

    public void addCallback(BluetoothScanService.ScanListener callback) {
        callbacks.add(callback);
    }

    /**
     * Starts the LE scan, low latency in the foreground and low power in the background. Returns
     * false when no scan could be started.
     */
    public boolean start(boolean foreground) {
        // Both switches are checked on every start. No scan status is reported when either one is
        // off.
        if (!LocationPreferences.isLocationsEnabled(context) || !BeaconScanSettings.isScannerEnabled(context)) {
            Logger.debug("@Location.@Bluetooth.@Scanner", "Locations or scanner disabled - not scanning", "Bcn");
            return false;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null) {
            Logger.verbose("@Location.@Bluetooth.@Scanner", "Can't start bluetooth scan - bluetooth is not supported", "Bcn");
            return false;
        }
        // Only this case and a start exception report the scan as unavailable, each with its own
        // reason.
        if (!adapter.isEnabled()) {
            ScanStatus.Reporter.reportScanState(context, false, "bluetooth_off");
            Logger.verbose("@Location.@Bluetooth.@Scanner", "Scan can't be done - bluetooth is not enabled", "Bcn");
            return false;
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(foreground ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_POWER)
                .build();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Results without a scan record are dropped, so listeners always receive non-null
                // bytes.
                if (result.getScanRecord() != null) {
                    for (BluetoothScanService.ScanListener listener : callbacks) {
                        listener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    // Each batched result goes through the single-result path, so listeners see no
                    // difference between the two.
                    onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Logger.verbose("@Location.@Bluetooth.@Scanner", "Bluetooth scan failed: " + errorCode, "Bcn");
                failed = true;
                // Removing the scheduled stop and posting it right away makes stop run now instead
                // of at its planned time.
                handler.removeCallbacks(stopTask);
                handler.post(stopTask);
            }
        };
        try {
            scanner = adapter.getBluetoothLeScanner();
            // An empty filter list passes every advertisement to the callback; the listeners do
            // the filtering.
            scanner.startScan(new LinkedList<ScanFilter>(), settings, callback);
        } catch (RuntimeException e) {
            ScanStatus.Reporter.reportScanState(context, false, "not_determined");
            Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth scan could not start: " + e, "Bcn");
            return false;
        }
        // Set only after a successful start, so stop() on a schedule that never started returns at
        // once.
        scanCallback = callback;
        ScanStatus.Reporter.reportScanState(context, true, null);
        for (BluetoothScanService.ScanListener listener : callbacks) {
            listener.onScanStarted();
        }
        return true;
    }

    /**
     * Stops a started scan; listeners hear stoppedByCaller = false when the scan had failed.
     */
    void stop() {
        if (scanCallback == null) {
            return;
        }
        try {
            // stopScan can throw if Bluetooth went off. The listeners are still told that the scan
            // stopped.
            scanner.stopScan(scanCallback);
        } catch (RuntimeException e) {
            Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth disabled during stop operation", "Bcn");
        }
        // Cleared so that a second stop does nothing and listeners hear onScanStopped only once
        // per start.
        scanCallback = null;
        for (BluetoothScanService.ScanListener listener : callbacks) {
            listener.onScanStopped(!failed);
        }
    }
}
