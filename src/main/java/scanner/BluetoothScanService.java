/*
 * Runs periodic Bluetooth LE scans and fans each result out to registered ScanListener objects. On
 * API 21 and later startScanner only hands off to ScanJob. On older devices it starts this
 * service, which alternates startScan and stopScan through a single pendingTask on a Handler.
 * startScan posts a stop after the scan duration, and stopScan calls scheduleNextScan, which posts
 * the next start after the scan interval. The static flags alive, scanning and foreground, the
 * listener list and the instance reference are shared between the static entry points and
 * whichever service instance is running.
 */
package scanner;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import app.geofence.GeofenceEntry;
import app.geofence.LocationPreferences;
import app.log.Logger;

import java.util.LinkedList;
import java.util.List;

public class BluetoothScanService extends Service {
  /**
   * Each dispatch method calls every registered listener in order. The onScanStopped flag is true
   * only when the timed stop task ends the scan, and false when a failure or a start error ends
   * it.
   */
  public interface ScanListener {
    void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onScanStarted();

    void onScanStopped(boolean stoppedByCaller);
  }

  /**
   * Static and shared by all service instances. It is also the lock for the alive check in
   * startScanner and for replacing pendingTask in scheduleNextScan.
   */
  private final static List<ScanListener> listeners = new LinkedList<>();
  /**
   * Assigned only in onStartCommand when a scan actually starts, so startScanner can reach the
   * running service and re-check its pending task.
   */
  private static BluetoothScanService instance;
  /**
   * Chooses between the foreground and background interval and duration, and between the
   * low-latency and low-power scan modes. It is read when a scan starts or is scheduled, so a
   * change applies from the next cycle.
   */
  private static boolean foreground = false;
  /**
   * Gates dispatchScanResult: results that arrive while this is false are dropped.
   */
  private static boolean scanning = false;
  /**
   * Set by startScanner before the service is started and cleared in onDestroy, so a second start
   * request in between only checks the pending task.
   */
  private static boolean alive = false;

  public static void addListener(ScanListener listener) {
    synchronized (listeners) {
      for (ScanListener listen : listeners) {
        // Duplicates are detected by class, not by instance. A second ScanLocationCallback is
        // therefore ignored even if it was built with a different context.
        if (listen.getClass().equals(listener.getClass())) {
          Logger.debug("@Location.@Bluetooth.@Scanner", "Listener class " + listener.getClass() + " already exists - aborting addition", "Bcn");
          return;
        }
      }
      listeners.add(listener);
    }
  }

  private static boolean isAlive() {
    return alive;
  }

  /**
   * Both the class lookup and an SDK level of at least 21 must succeed. Any exception during the
   * lookup means the Lollipop callback is not created in onCreate.
   */
  private static boolean isNewApiAvailable() {
    int sdkVersion = Build.VERSION.SDK_INT;
    Logger.debug("@Location.@Bluetooth.@Scanner", "Checking is new API: " + sdkVersion + " , 21", "Bcn");
    try {
      Class.forName("android.bluetooth.le.ScanSettings");
      return sdkVersion >= Build.VERSION_CODES.LOLLIPOP;
    } catch (Exception ex) {
      return false;
    }
  }

  static void dispatchScanResult(final BluetoothDevice device, final int rssi, final byte[] scanData) {
    // This check runs outside the lock, so callbacks that arrive after stopScan has cleared the
    // flag reach no listener.
    if (scanning) {
      synchronized (listeners) {
        Logger.verbose("@Location.@Bluetooth.@Scanner", "Bluetooth callback on scan result is being dispatched", "Bcn");
        for (ScanListener listener : listeners) {
          listener.onScanResult(device, rssi, scanData);
        }
      }
    }
  }

  static void dispatchScanStart() {
    Logger.verbose("@Location.@Bluetooth.@Scanner", "Bluetooth callback start scan was called");
    // The flag is raised before listeners hear onScanStarted, so results they trigger are already
    // delivered.
    scanning = true;
    synchronized (listeners) {
      Logger.verbose("@Location.@Bluetooth.@Scanner", "Bluetooth callback start scan is being dispatched", "Bcn");
      for (ScanListener listener : listeners) {
        listener.onScanStarted();
      }
    }
  }

  static void dispatchScanStop(final boolean stoppedByCaller) {
    Logger.verbose("@Location.@Bluetooth.@Scanner", "Bluetooth callback stop scan was called " + stoppedByCaller, "Bcn");
    // The flag is cleared before listeners are told, so no result is dispatched to a listener
    // after it has seen onScanStopped.
    scanning = false;
    synchronized (listeners) {
      Logger.verbose("@Location.@Bluetooth.@Scanner", "Bluetooth callback stop scan is being dispatched", "Bcn");
      for (ScanListener listener : listeners) {
        listener.onScanStopped(stoppedByCaller);
      }
    }
  }

  public static void setAppForeground(final boolean foreground) {
    BluetoothScanService.foreground = foreground;
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  public static void startScanner(final Context context) {
    // From API 21 the service is not used at all; ScanJob reschedules itself instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Logger.debug("@Location.@Bluetooth.@Scanner", "Using new bluetooth scanner", "Bcn");
      ScanJob.ensureScanScheduled(context);
      return;
    }
    try {
      Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth scanner start was called while scanner is (" + (alive ? "alive" : "not alive") + ")", "Bcn");
      BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
      Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth scanner passed init stage 1", "Bcn");
      BluetoothAdapter adapter = bluetoothManager.getAdapter();
      Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth scanner passed init stage 2", "Bcn");
      if (adapter == null) {
        Logger.verbose("@Location.@Bluetooth.@Scanner", "Can't start bluetooth scanner - bluetooth is not supported", "Bcn");
        return;
      }
      Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth scanner passed init stage 3: " + BeaconScanSettings.isScannerEnabled(context), "Bcn");
      if (!BeaconScanSettings.isScannerEnabled(context)) {
        return;
      }
      // This is a cheap check without the lock. It is repeated under the lock below so that two
      // concurrent callers cannot both set alive and start the service.
      if (alive) {
        Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth scanner is already alive - quiting", "Bcn");
        if (instance != null) {
          Logger.debug("@Location.@Bluetooth.@Scanner", "Verifying last task not in sync", "Bcn");
          instance.verifyPendingTask();
        } else {
          Logger.debug("@Location.@Bluetooth.@Scanner", "Last task verified before quiting", "Bcn");
        }
        return;
      }
      synchronized (listeners) {
        Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth scanner is not alive now", "Bcn");
        if (isAlive()) {
          Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth scanner is already alive in sync - quiting", "Bcn");
          if (instance != null) {
            Logger.debug("@Location.@Bluetooth.@Scanner", "Verifying last task in sync", "Bcn");
            instance.verifyPendingTask();
          } else {
            Logger.debug("@Location.@Bluetooth.@Scanner", "No service instance before quiting", "Bcn");
          }
          return;
        }
        Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth scanner is not alive in sync", "Bcn");
        alive = true;
      }
      Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth scanner passed init stage 4", "Bcn");
      // This runs only after alive is set. Later startScanner calls return early, and addListener
      // would ignore another instance of the same class anyway.
      addListener(new ScanLocationCallback(context));
      Logger.debug("@Location.@Bluetooth.@Scanner", "Starting bluetooth scanner service", "Bcn");
      Intent intent = new Intent();
      intent.setClass(context, BluetoothScanService.class);

      try {
        // If the plain start throws, the code retries with startForegroundService only on API 26
        // and later. On older versions the failure is swallowed, and alive stays true.
        context.startService(intent);
      } catch (Exception e) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
          context.startForegroundService(intent);
        }
      }

      Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth scanner passed init stage 5", "Bcn");
    } catch (Throwable error) {
      Logger.error("@Location.@Bluetooth.@Scanner", "Error in scanner startup", error, "Bcn");
    }
  }

  private Handler handler;
  private BluetoothAdapter adapter;
  /**
   * Holds the one next step of the cycle, either a start or a stop. Each step replaces it, and
   * verifyPendingTask inspects it.
   */
  private ScannerTask pendingTask;
  private LollipopScanCallback scanCallback;
  private LegacyScanCallback legacyScanCallback;
  /**
   * Set when a start command arrives while a scan is running or the scanner is disabled. After
   * that, onDestroy of this instance leaves the shared scanning flag as it is.
   */
  private boolean restartPending = false;

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  private BluetoothAdapter ensureAdapter() {
    int sdkVersion = Build.VERSION.SDK_INT;
    Logger.verbose("@Location.@Bluetooth.@Scanner", "Bluetooth scanner service verifying bluetooth adapter " + sdkVersion + " , 21", "Bcn");
    if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
      // On API 21 and later the adapter is fetched again whenever its LE scanner is null, which
      // the platform returns while Bluetooth is off.
      if (adapter == null || adapter.getBluetoothLeScanner() == null) {
        BluetoothManager manager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        Logger.verbose("@Location.@Bluetooth.@Scanner", "Bluetooth scanner service created new adapter " + adapter + " , " + adapter.getBluetoothLeScanner(), "Bcn");
      } else {
        Logger.verbose("@Location.@Bluetooth.@Scanner", "Bluetooth scanner service adapter already exists", "Bcn");
      }
    } else if (adapter == null) {
      BluetoothManager manager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
      adapter = manager.getAdapter();
      Logger.verbose("@Location.@Bluetooth.@Scanner", "Bluetooth scanner service created new adapter " + adapter, "Bcn");
    } else {
      Logger.verbose("@Location.@Bluetooth.@Scanner", "Bluetooth scanner service adapter already exists", "Bcn");
    }
    return adapter;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth scanner service created " + this, "Bcn");
    handler = new Handler();
    if (isNewApiAvailable()) {
      scanCallback = new LollipopScanCallback();
    }
    legacyScanCallback = new LegacyScanCallback();
    ensureAdapter();
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  @Override
  public void onDestroy() {
    // Clearing alive lets the next startScanner call start the service again.
    alive = false;
    Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth scanner service destroyed " + alive + ", " + scanning + " [" + this + "]", "Bcn");
    if (!restartPending) {
      scanning = false;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth scanner service start command [" + this + "]", "Bcn");
    // A null adapter means there is no Bluetooth support. The service stops itself after one
    // second and asks not to be restarted.
    if (adapter == null) {
      scanning = false;
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          stopSelf();
        }
      }, 1000);
      return START_NOT_STICKY;
    }
    // A second start while a scan is running, or any start while the scanner is disabled, only
    // schedules stopSelf after one second.
    if (scanning || !BeaconScanSettings.isScannerEnabled(getApplicationContext())) {
      Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth scanner service was started in vane while scanning is " + scanning + " scanner enabled is " + BeaconScanSettings.isScannerEnabled(getApplicationContext()) + " [" + this + "]", "Bcn");
      restartPending = true;
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          Logger.debug("@Location.@Bluetooth.@Scanner", "Stopping void scanner service [" + BluetoothScanService.this + "]", "Bcn");
          stopSelf();
        }
      }, 1000);
      return START_NOT_STICKY;
    }
    instance = this;
    startScan();
    Logger.verbose("@Location.@Bluetooth.@Scanner", "Bluetooth scanner service starting scan " + this, "Bcn");
    GeofenceEntry.flush(getApplicationContext());
    // START_STICKY asks the system to recreate the service if it is killed while the scan cycle is
    // running.
    return START_STICKY;
  }

  private void verifyPendingTask() {
    Logger.debug("@Location.@Bluetooth.@Scanner", "[qamark] Verifying pending scanner task...", "Bcn");
    // A task is re-posted only if it has not run and is more than one second past its delay. A
    // second posting is harmless because run skips a task that has already executed.
    if (pendingTask != null && pendingTask.isDue()) {
      Logger.debug("@Location.@Bluetooth.@Scanner", "[qamark] Reactivating pending scanner task... " + pendingTask, "Bcn");
      handler.post(pendingTask);
    } else {
      Logger.debug("@Location.@Bluetooth.@Scanner", "[qamark] Pending scanner task verified: " + pendingTask, "Bcn");
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  void scheduleNextScan() {
    if (BeaconScanSettings.isScannerEnabled(getApplicationContext())) {
      final long scanInterval = foreground ?
          BeaconScanSettings.getForegroundScanInterval(getApplicationContext()) :
          BeaconScanSettings.getBackgroundScanInterval(getApplicationContext());
      Logger.debug("@Location.@Bluetooth.@Scanner", "[qamark] Bluetooth scanner service scheduling next scan after " + (scanInterval + 1) + " [" + this + "]", "Bcn");
      synchronized (listeners) {
        // The scheduled time adds 1000 ms of grace on top of the posting delay, so
        // verifyPendingTask only reacts to a task that is clearly late.
        pendingTask = new ScannerTask("startScan", System.currentTimeMillis() + scanInterval + 1 + 1000) {
          @Override
          protected void execute() {
            Logger.debug("@Location.@Bluetooth.@Scanner", "[qamark] Bluetooth scanner service scheduled scan was called [" + BluetoothScanService.this + "]", "Bcn");
            startScan();
          }
        };
        handler.postDelayed(pendingTask, scanInterval + 1);
      }
    } else {
      scanning = false;
      stopSelf();
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  void startScan() {
    // With locations disabled the pending task is dropped, so no further start or stop is posted
    // and the cycle ends.
    if (!LocationPreferences.isLocationsEnabled(getApplicationContext())) {
      Logger.debug("@Location.@Bluetooth.@Scanner", "[qamark] Location was disabled, quiting...", "Bcn");
      pendingTask = null;
      scanning = false;
      stopSelf();
      return;
    }
    scanning = true;

    dispatchScanStart();

    Logger.debug("@Location.@Bluetooth.@Scanner", "[qamark] Bluetooth scanner start scan was called [" + this + "]", "Bcn");

    if (adapter == null) {
      ensureAdapter();
    }

    // If the adapter is missing or switched off, no scan runs, bluetooth_off is reported, and the
    // next attempt is scheduled after the usual interval.
    if (adapter != null && adapter.isEnabled()) {

      Logger.debug("@Location.@Bluetooth.@Scanner", "[qamark] Bluetooth scanner service starting scan " + adapter + " [" + this + "]", "Bcn");

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        // The foreground flag decides the scan mode: low latency while in the foreground, low
        // power otherwise.
        if (foreground) {
          builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        } else {
          builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
        }

        try {
          // An empty filter list means no filtering, so every advertisement reaches scanCallback.
          adapter.getBluetoothLeScanner().startScan(new LinkedList<ScanFilter>(), builder.build(), scanCallback);

          ScanStatus.Reporter.reportScanState(getApplicationContext(), true, null);
        } catch (NullPointerException e) {

          // The NullPointerException is caught because getBluetoothLeScanner can return null if
          // Bluetooth turns off between the isEnabled check and this call.
          ScanStatus.Reporter.reportScanState(getApplicationContext(), false, "not_determined");

          Logger.debug("@Location.@Bluetooth.@Scanner", "[qamark] Bluetooth disabled during start operation [" + this + "]", "Bcn");
          dispatchScanStop(false);
          scheduleNextScan();
        }
      } else {
        // Below API 21 the legacy callback receives results through LegacyScanCallback.onLeScan.
        adapter.startLeScan(legacyScanCallback);

        ScanStatus.Reporter.reportScanState(getApplicationContext(), true, null);
      }
      // Example: with a 10000 ms background duration, the stop is posted after 10001 ms and counts
      // as due after 11001 ms.
      final long duration = foreground ?
          BeaconScanSettings.getForegroundScanDuration(getApplicationContext()) :
          BeaconScanSettings.getBackgroundScanDuration(getApplicationContext());
      Logger.verbose("@Location.@Bluetooth.@Scanner", "[qamark] Bluetooth scanner service stop scan was scheduled in " + (duration + 1), "Bcn");
      pendingTask = new ScannerTask("stopScan", System.currentTimeMillis() + duration + 1 + 1000) {
        @Override
        protected void execute() {
          Logger.debug("@Location.@Bluetooth.@Scanner", "[qamark] Bluetooth scanner service scheduled stop scan was called [" + BluetoothScanService.this + "]", "Bcn");
          stopScan(true);
        }
      };
      handler.postDelayed(pendingTask, duration + 1);
    } else {

      ScanStatus.Reporter.reportScanState(getApplicationContext(), false, "bluetooth_off");

      Logger.verbose("@Location.@Bluetooth.@Scanner", "Scan can't be done - bluetooth is not enabled. Scheduling next scan", "Bcn");
      scheduleNextScan();
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  void stopScan(final boolean timed) {
    // With location disabled the running scan is still stopped below, but no next scan is
    // scheduled on the stopping service.
    final boolean locationsEnabled = LocationPreferences.isLocationsEnabled(getApplicationContext());
    if (!locationsEnabled) {
      Logger.debug("@Location.@Bluetooth.@Scanner", "[qamark] Location was disabled, quiting...", "Bcn");
      pendingTask = null;
      scanning = false;
      stopSelf();
    }
    Logger.debug("@Location.@Bluetooth.@Scanner", "Bluetooth scanner service stop scan was called [" + this + "]", "Bcn");
    // The adapter is refreshed first because Bluetooth may have been switched off since the scan
    // started. If it is now off, nothing is stopped or dispatched here.
    ensureAdapter();
    if (adapter != null && adapter.isEnabled()) {
      Logger.debug("@Location.@Bluetooth.@Scanner", "[qamark] Bluetooth scanner service stop scan is required [" + this + "]", "Bcn");
      scanning = false;
      // Listeners are notified before the platform scan is stopped. Exceptions from the stop call
      // are only logged.
      dispatchScanStop(timed);
      Logger.verbose("@Location.@Bluetooth.@Scanner", "Bluetooth scanner service stopping scan [" + this + "]", "Bcn");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        try {
          adapter.getBluetoothLeScanner().stopScan(scanCallback);
        } catch (Exception e) {
          Logger.debug("@Location.@Bluetooth.@Scanner", "[qamark] Bluetooth disabled during stop operation [" + this + "]", "Bcn");
        }
      } else {
        try {
          adapter.stopLeScan(legacyScanCallback);
        } catch (Exception e) {
          Logger.debug("@Location.@Bluetooth.@Scanner", "[qamark] Bluetooth disabled during stop operation [" + this + "]", "Bcn");
        }
      }
    }
    if (locationsEnabled) {
      scheduleNextScan();
    }
  }

  /**
   * A Runnable that runs its work at most once and records when it was meant to run, so overdue
   * tasks can be detected and re-posted.
   */
  private abstract static class ScannerTask implements Runnable {
    private String name;
    private long scheduledTime;
    private boolean executed;

    public ScannerTask(final String name, final long scheduledTime) {
      this.name = name;
      this.scheduledTime = scheduledTime;
      executed = false;
    }

    protected abstract void execute();

    public synchronized boolean isDue() {
      // Due means not yet executed and past the scheduled time, which already includes the
      // one-second grace.
      return !executed && scheduledTime < System.currentTimeMillis();
    }

    @Override
    public synchronized void run() {
      try {
        if (!executed) {
          execute();
          // executed is set only after execute returns. If execute throws, the error is logged,
          // executed stays false, and verifyPendingTask may post the task again.
          executed = true;
        }
      } catch (Throwable error) {
        Logger.error("@Location.@Bluetooth.@Scanner", "Scanner task " + name + " failed", error, "Bcn");
      }
    }

    @Override
    public String toString() {
      // scheduledTo is the time remaining in milliseconds, and it is negative once the task is
      // overdue.
      return "ScannerTask{" +
          "name='" + name + '\'' +
          ", scheduledTo=" + (scheduledTime - System.currentTimeMillis()) +
          ", executed=" + executed +
          '}';
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private class LollipopScanCallback extends ScanCallback {
    @Override
    public void onBatchScanResults(final List<ScanResult> results) {
      super.onBatchScanResults(results);
      for (ScanResult result : results) {
        // Each batched result is forwarded as a single result, so listeners see the same calls as
        // for immediate delivery.
        onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
      }
    }

    @Override
    public void onScanFailed(final int errorCode) {
      Logger.verbose("@Location.@Bluetooth.@Scanner", "Bluetooth callback scan failed received: " + errorCode, "Bcn");
      super.onScanFailed(errorCode);
      // A failed scan is handled like an untimed stop: listeners get onScanStopped(false) and the
      // next scan is scheduled.
      stopScan(false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onScanResult(final int callbackType, final ScanResult result) {
      Logger.verbose("@Location.@Bluetooth.@Scanner", "Bluetooth callback on scan result was called", "Bcn");
      super.onScanResult(callbackType, result);
      // Only the device, RSSI and raw scan record bytes are passed on, matching what the legacy
      // callback provides.
      dispatchScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
    }
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  private class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
    @Override
    public synchronized void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanData) {
      Logger.verbose("@Location.@Bluetooth.@Scanner", "Bluetooth callback old on scan result was called", "Bcn");
      dispatchScanResult(device, rssi, scanData);
    }
  }
}
