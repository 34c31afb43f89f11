// Stand-in for the hosts around the app (Dart side, FCM, DataWedge, the user, the document picker, JobScheduler, the location provider,
// the Bluetooth radio) and for the caller's part of the SDK (location support on; a handler for "url" notification actions): one typed line each.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import app.geofence.LocationManager;
import app.notification.ActionHandler;
import app.notification.ActionHandlers;
import app.notification.NotificationSpec;
import co.ralbevio.mobile.push.sdk.messaging.fcm.FcmMessagingService;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;

/**
 * Starts the SDK server's stand-in (its own JVM: Robolectric changes this one's security providers),
 * then the app under Robolectric, and reads lines from standard input. Prints what the app sends to
 * Dart, posts, broadcasts and starts, and what JobScheduler runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    private static final String SCAN_ACTION = "com.elviro.flutter_app.ZEBRA_SCAN";
    private static final String LOCATION_RECEIVER = "app.geofence.GeofenceBroadcastReceiver";
    private static final String HELP = "lines: dart <channel> <method> [json], listen <channel>, cancel <channel>, push <json>, "
            + "push sdk <json>, token <value>, scan <data> <label type>, tap [action title], pick <file>|cancel, jobs, locations on, "
            + "location <lat> <lng>, beacon <uuid> <major> <minor> [rssi], quit";

    public static void main(String[] args) throws Exception {
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), SdkServer.class.getName(),
                System.getProperty("host.keystore"), System.getProperty("host.storepass"), System.getProperty("host.data"))
                .redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        for (int i = 0; ; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 443)) {
                break;
            } catch (Exception e) {
                if (!server.isAlive() || i > 100) {
                    System.out.println("server did not start");
                    System.exit(1);
                }
                Thread.sleep(100);
            }
        }
        Result result = new JUnitCore().run(Console.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        server.destroy();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final Map<JobInfo, Long> jobsDue = new IdentityHashMap<>();
    private final Map<JobInfo, ServiceController<? extends Service>> jobsRunning = new IdentityHashMap<>();
    private final Set<Notification> notificationsSeen = Collections.newSetFromMap(new IdentityHashMap<>());
    private android.app.Application app;
    private ActivityController<? extends Activity> activity;
    private DartExecutor dart;
    private FirebaseMessagingService messaging;
    private StatusBarNotification lastNotification;
    private Intent pendingPick;
    private int broadcastsSeen;
    private long clock = System.nanoTime();
    private volatile long lastOutput;

    @Test
    public void run() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            out("FATAL EXCEPTION in " + thread.getName() + ":");
            e.printStackTrace(System.out);
        });
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true); // the device's Bluetooth is on
        ActionHandlers.registerHandler("url", new OpenPage());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).create();
        dart = ((FlutterActivity) activity.get()).getFlutterEngine().getDartExecutor();
        dart.setDartSide((channel, method, arguments) -> out("dart <- " + channel + " " + method + " " + show(arguments)));
        activity.start().postCreate(null).resume().visible().topActivityResumed(true);
        out("app: " + activity.get().getClass().getName() + " resumed; " + HELP);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
                lines.put("quit");
            } catch (Exception e) {
                lines.add("quit");
            }
        }, "console-input");
        reader.setDaemon(true);
        reader.start();
        settle();
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            tick();
            if (line == null || line.trim().isEmpty()) {
                continue;
            }
            if (System.console() == null) {
                out("> " + line.trim());
            }
            try {
                if (!handle(line.trim())) {
                    return;
                }
            } catch (Exception e) {
                out("error: " + e);
            }
            settle();
        }
    }

    private boolean handle(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "dart":
                String[] a = rest.split("\\s+", 3);
                callDart(a[0], a[1], a.length > 2 ? fromJson(new JSONTokener(a[2]).nextValue()) : null);
                break;
            case "listen":
                dart.listen(rest, null);
                break;
            case "cancel":
                dart.cancel(rest, null);
                break;
            case "push":
                boolean sdk = rest.startsWith("sdk ");
                RemoteMessage message = remoteMessage(new JSONObject(sdk ? rest.substring(4) : rest));
                FirebaseMessagingService receiver = sdk ? Robolectric.buildService(FcmMessagingService.class).create().get() : messaging();
                inBackground("fcm", () -> receiver.onMessageReceived(message));
                break;
            case "token":
                FirebaseMessagingService service = messaging();
                inBackground("fcm", () -> service.onNewToken(rest));
                break;
            case "scan":
                String[] s = rest.split("\\s+");
                Intent scan = new Intent(SCAN_ACTION).addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.symbol.datawedge.source", "scanner")
                        .putExtra("com.symbol.datawedge.data_string", s[0])
                        .putExtra("com.symbol.datawedge.label_type", s.length > 1 ? s[1] : "");
                hostBroadcast(() -> app.sendBroadcast(scan));
                break;
            case "tap":
                tap(rest);
                break;
            case "pick":
                pick(rest);
                break;
            case "jobs":
                jobs();
                break;
            case "locations":
                LocationManager.enableLocationSupport(app);
                break;
            case "location":
                String[] l = rest.split("\\s+");
                location(Double.parseDouble(l[0]), Double.parseDouble(l[1]));
                break;
            case "beacon":
                String[] b = rest.split("\\s+");
                beacon(UUID.fromString(b[0]), Integer.parseInt(b[1]), Integer.parseInt(b[2]), b.length > 3 ? Integer.parseInt(b[3]) : -60);
                break;
            case "quit":
                return false;
            default:
                out("unknown line; " + HELP);
        }
        return true;
    }

    private void callDart(String channel, String method, Object arguments) throws InterruptedException {
        boolean[] replied = {false};
        dart.callMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                replied[0] = true;
                out("reply: success " + show(result));
            }

            @Override
            public void error(String code, String message, Object details) {
                replied[0] = true;
                out("reply: error " + code + " " + message + " " + show(details));
            }

            @Override
            public void notImplemented() {
                replied[0] = true;
                out("reply: not implemented");
            }
        });
        settle();
        if (!replied[0]) {
            out("reply: none");
        }
    }

    /** FCM data values are strings; the message reaches the service that handles MESSAGING_EVENT. */
    private static RemoteMessage remoteMessage(JSONObject data) throws Exception {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, data.get(key).toString());
        }
        bundle.putString("google.message_id", UUID.randomUUID().toString());
        bundle.putLong("google.sent_time", System.currentTimeMillis());
        return new RemoteMessage(bundle);
    }

    private FirebaseMessagingService messaging() throws Exception {
        if (messaging == null) {
            Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
            List<ResolveInfo> services = app.getPackageManager().queryIntentServices(event, 0);
            messaging = (FirebaseMessagingService) Robolectric.buildService(
                    Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class)).create().get();
        }
        return messaging;
    }

    /** Taps the last notification's body, or its action button of that title. */
    private void tap(String actionTitle) throws Exception {
        Notification n = lastNotification == null ? null : lastNotification.getNotification();
        PendingIntent target = n == null || !actionTitle.isEmpty() ? null : n.contentIntent;
        for (Notification.Action action : n == null || n.actions == null ? new Notification.Action[0] : n.actions) {
            if (actionTitle.equals(String.valueOf(action.title))) {
                target = action.actionIntent;
            }
        }
        if (target == null) {
            out("no notification" + (actionTitle.isEmpty() ? "" : " action " + actionTitle) + " to tap");
            return;
        }
        out("user taps notification #" + lastNotification.getId() + (actionTitle.isEmpty() ? "" : " action " + actionTitle));
        hostBroadcast(target::send);
        if (actionTitle.isEmpty() && (n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            app.getSystemService(NotificationManager.class).cancel(lastNotification.getTag(), lastNotification.getId());
            lastNotification = null;
        }
    }

    /** The picker covered the activity; it answers, and the activity comes back to the front. */
    private void pick(String file) {
        if (pendingPick == null) {
            out("no document request pending");
            return;
        }
        Intent request = pendingPick;
        pendingPick = null;
        activity.restart();
        if (file.equals("cancel")) {
            shadowOf(activity.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(activity.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file).getAbsoluteFile())));
        }
        activity.resume();
    }

    /** Runs the jobs due now or within 2 s (waiting for those), then waits up to 30 s for them to finish or to wait idle (a scan). */
    private void jobs() throws Exception {
        // Unlike the real JobScheduler, which starts jobs on its own once their delay and
        // constraints are met, jobs here run only when a "jobs" line is typed, and JobInfo
        // constraints such as a required network or charging are never checked.
        trackJobs();
        long now = SystemClock.uptimeMillis(), wait = 0;
        List<JobInfo> due = new ArrayList<>();
        for (Map.Entry<JobInfo, Long> e : jobsDue.entrySet()) {
            if (jobsRunning.containsKey(e.getKey())) {
                continue;
            }
            if (e.getValue() <= now + 2000) {
                due.add(e.getKey());
                wait = Math.max(wait, e.getValue() - now);
            } else {
                out("job #" + e.getKey().getId() + " due in " + (e.getValue() - now) / 1000 + " s");
            }
        }
        if (due.isEmpty()) {
            out("no job due");
            return;
        }
        pause(wait);
        for (JobInfo info : due) {
            if (!jobsDue.containsKey(info)) {
                continue;
            }
            long scheduled = jobsDue.get(info) - info.getMinLatencyMillis();
            boolean expired = info.getMaxExecutionDelayMillis() > 0 && SystemClock.uptimeMillis() >= scheduled + info.getMaxExecutionDelayMillis();
            JobParameters params = new JobParameters(null, null, info.getId(), info.getExtras(), info.getTransientExtras(),
                    null, 0, expired, false, false, null, null, null);
            ServiceController<? extends Service> service = Robolectric.buildService(
                    Class.forName(info.getService().getClassName()).asSubclass(Service.class)).create();
            out("job #" + info.getId() + " runs: " + info.getService().getShortClassName() + " " + show(info.getExtras()));
            jobsRunning.put(info, service);
            if (!((JobService) service.get()).onStartJob(params)) {
                ShadowJobService shadow = Shadow.extract(service.get());
                finished(info, shadow.getIsRescheduleNeeded());
            }
        }
        for (long end = System.currentTimeMillis() + 30000; !jobsRunning.isEmpty() && System.currentTimeMillis() < end
                && active(); ) {
            pause(50);
        }
        for (JobInfo info : jobsRunning.keySet()) {
            out("job #" + info.getId() + " still running");
        }
    }

    private void trackJobs() {
        List<JobInfo> pending = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        Set<JobInfo> current = Collections.newSetFromMap(new IdentityHashMap<>());
        current.addAll(pending);
        jobsDue.keySet().removeIf(info -> !current.contains(info) && !jobsRunning.containsKey(info));
        for (JobInfo info : pending) {
            if (!jobsDue.containsKey(info)) {
                jobsDue.put(info, SystemClock.uptimeMillis() + info.getMinLatencyMillis());
                out("job #" + info.getId() + " scheduled, due in " + info.getMinLatencyMillis() + " ms");
            }
        }
        for (Map.Entry<JobInfo, ServiceController<? extends Service>> e : new ArrayList<>(jobsRunning.entrySet())) {
            ShadowJobService shadow = Shadow.extract(e.getValue().get());
            if (shadow.getIsJobFinished()) {
                finished(e.getKey(), shadow.getIsRescheduleNeeded());
            }
        }
    }

    /** A job not replaced while it ran leaves the scheduler, unless it asked to be rescheduled or is periodic. */
    private void finished(JobInfo info, boolean reschedule) {
        jobsRunning.remove(info).destroy();
        out("job #" + info.getId() + " finished" + (reschedule ? ", reschedule asked" : ""));
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        if (scheduler.getPendingJob(info.getId()) != info) {
            jobsDue.remove(info);
        } else if (reschedule || info.isPeriodic()) {
            // A rescheduled job here always waits just the initial backoff. The real JobScheduler
            // lengthens the delay on each retry according to the job's backoff policy.
            jobsDue.put(info, SystemClock.uptimeMillis() + (reschedule ? info.getInitialBackoffMillis() : info.getIntervalMillis()));
        } else {
            jobsDue.remove(info);
            scheduler.cancel(info.getId());
        }
    }

    /** Play services sends the fix through the PendingIntent the app gave to requestLocationUpdates. */
    private void location(double latitude, double longitude) throws Exception {
        PendingIntent request = PendingIntent.getBroadcast(app, 0, new Intent().setClassName(app, LOCATION_RECEIVER), PendingIntent.FLAG_NO_CREATE);
        if (request == null) {
            out("no location updates requested; fix not delivered");
            return;
        }
        // Each fix has a fixed 10 m accuracy and reaches only a broadcast PendingIntent with
        // request code 0 aimed at the geofence receiver. The real fused provider also serves
        // LocationCallback requests and sends fixes on its own schedule.
        Location fix = new Location("fused");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Intent fillIn = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(LocationResult.create(Collections.singletonList(fix)), fillIn,
                "com.google.android.gms.location.EXTRA_LOCATION_RESULT_BYTES");
        hostBroadcast(() -> request.send(app, 0, fillIn));
    }

    /** The radio hears an iBeacon: its advertisement (flags, then Apple's iBeacon data) reaches the running LE scans. */
    private void beacon(UUID uuid, int major, int minor, int rssi) throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        Set<ScanCallback> callbacks = scanner == null ? Collections.emptySet() : shadowOf(scanner).getScanCallbacks();
        if (callbacks.isEmpty()) {
            out("no scan running");
            return;
        }
        // Every beacon here comes from the same device address with the same fixed power byte,
        // while a real radio reports each advertiser's own address and values.
        byte[] advertisement = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(advertisement), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : callbacks) {
            hostBroadcast(() -> callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
    }

    /** The caller's handler for "url" notification actions: it opens the action's page. */
    public static class OpenPage implements ActionHandler {
        @Override
        public void init(Context context, JSONObject initOptions) {
        }

        @Override
        public boolean handleAction(Context context, NotificationSpec notification, Bundle extras) {
            return true;
        }

        @Override
        public void dispatch(Context context, String type, String name, String attribution, String mailingId, Map<String, String> payload,
                boolean fromNotification) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payload.get("value"))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private interface Action {
        void run() throws Exception;
    }

    /** A broadcast of a host: not printed as the app's. */
    private void hostBroadcast(Action send) throws Exception {
        tick();
        send.run();
        broadcastsSeen = shadowOf(app).getBroadcastIntents().size();
    }

    private void inBackground(String name, Action action) throws Exception {
        Thread t = new Thread(() -> {
            try {
                action.run();
            } catch (Throwable e) {
                out(name + ": " + e);
                e.printStackTrace(System.out);
            }
        }, name);
        t.start();
        while (t.isAlive()) {
            tick();
            t.join(50);
        }
    }

    /** Runs the main looper's due work with the clock following real time; prints what the app did. */
    private void tick() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        while (broadcastsSeen < broadcasts.size()) {
            out("broadcast: " + show(broadcasts.get(broadcastsSeen++)));
        }
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            out("activity started: " + show(started));
            if (Intent.ACTION_CREATE_DOCUMENT.equals(started.getAction())) {
                pendingPick = started;
                activity.pause().stop();
            } else if (started.getComponent() != null && started.getComponent().getClassName().equals(activity.get().getClass().getName())) {
                activity.pause().newIntent(started).resume();
            }
        }
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            out("service started: " + show(started));
        }
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = posted.getNotification();
            if (notificationsSeen.add(n)) {
                lastNotification = posted;
                out("notification #" + posted.getId() + " on " + n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        trackJobs();
    }

    private void pause(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(Math.min(50, Math.max(1, end - System.currentTimeMillis())));
            tick();
        }
        tick();
    }

    /** Lets posted and background work run until no app thread runs and nothing was printed for 300 ms (at most 10 s). */
    private void settle() throws InterruptedException {
        long start = System.currentTimeMillis();
        do {
            pause(50);
        } while (System.currentTimeMillis() - start < 10000 && (System.currentTimeMillis() - start < 300 || active()));
    }

    /** Something was printed in the last 300 ms, or an app thread runs. */
    private boolean active() {
        return System.currentTimeMillis() - lastOutput < 300 || busy();
    }

    private static boolean busy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t != Thread.currentThread() && !t.isDaemon() && t.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    private void out(String text) {
        lastOutput = System.currentTimeMillis();
        System.out.println(text);
    }

    /** JSON as Flutter's codec gives it: Map, List, String, Integer/Long/Double, Boolean; {"$bytes": "text"} is a byte[]. */
    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            if (o.length() == 1 && o.has("$bytes")) {
                return o.getString("$bytes").getBytes(StandardCharsets.UTF_8);
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(o.get(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static String show(Object v) {
        if (v instanceof String) {
            return '"' + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        } else if (v instanceof byte[]) {
            return "<" + ((byte[]) v).length + " bytes>";
        } else if (v instanceof Intent) {
            Intent i = (Intent) v;
            return "{action: " + i.getAction() + (i.getComponent() == null ? "" : ", component: " + i.getComponent().flattenToShortString())
                    + (i.getData() == null ? "" : ", data: " + i.getData()) + (i.getCategories() == null ? "" : ", categories: " + i.getCategories())
                    + (i.getExtras() == null ? "" : ", extras: " + show(i.getExtras())) + "}";
        } else if (v instanceof BaseBundle) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : ((BaseBundle) v).keySet()) {
                map.put(key, ((BaseBundle) v).get(key));
            }
            return show(map);
        } else if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sb.length() > 1 ? ", " : "").append(show(String.valueOf(e.getKey()))).append(": ").append(show(e.getValue()));
            }
            return sb.append("}").toString();
        } else if (v instanceof Collection || (v != null && v.getClass().isArray())) {
            List<Object> items = new ArrayList<>();
            if (v instanceof Collection) {
                items.addAll((Collection<?>) v);
            } else {
                for (int i = 0; i < Array.getLength(v); i++) {
                    items.add(Array.get(v, i));
                }
            }
            StringBuilder sb = new StringBuilder("[");
            for (Object item : items) {
                sb.append(sb.length() > 1 ? ", " : "").append(show(item));
            }
            return sb.append("]").toString();
        }
        return String.valueOf(v);
    }
}
