/*
 * Bootstraps a messaging SDK inside an Android application. A configuration is taken from the
 * caller, a bundled JSON asset or the manifest metadata, then persisted. Once auto-initialize or
 * an earlier stop allows it, an activity lifecycle tracker is registered and a one-time initialize
 * step runs. That step sets up logging, a crash hook, the security provider, the registration
 * state, asset-declared plugins, location and encryption settings, then either starts the SDK or
 * asks the callback to reinitialize. Static fields carry the shared state: the init guard, the
 * active configuration and callback, a restart flag and the class of the resumed activity, which
 * the tracker updates to drive foreground, session and service handling.
 */
package app.mce;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.alarm.AlarmScheduler;
import app.encryption.EncryptionSettings;
import app.geofence.GeofenceBroadcastReceiver;
import app.geofence.GeofenceStore;
import app.geofence.LocationManager;
import app.geofence.LocationPreferences;
import app.log.AssetReader;
import app.log.Logger;
import app.messaging2.MessagingManager;
import app.notification.ActionHandler;
import app.notification.ActionHandlers;
import app.notification.CustomNotificationBuilder;
import app.notification.NotificationTypeRegistry;
import app.plugin.PluginRegistry;
import app.plugin.SdkPlugin;
import app.sdk.support.PreferenceHelper;
import app.sdk.support.SdkPreferences;
import inbox.InboxControlManager;
import scanner.BeaconScanSettings;
import scanner.BluetoothScanService;
import co.ralbevio.mobile.push.sdk.db.DbAdapter;
import co.ralbevio.mobile.push.sdk.registration.PhoneHomeManager;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClient;
import com.google.android.gms.security.ProviderInstaller;

/**
 * Also usable as the Application itself: onCreate runs initSdkWithCallback with this instance as
 * the callback, and all of its callback hooks are empty, so a subclass can override only the ones
 * it needs.
 */
public class MceApplication extends Application implements SdkCallback {

    /**
     * Guard for initialize. It is set before any initialization work, so an init that later aborts
     * still counts as done; only resetInitialized clears it again.
     */
    private static boolean initialized = false;
    /**
     * Holds the tracker most recently registered with the application; each
     * registerActivityTracker call creates and registers a fresh instance.
     */
    private static ActivityLifecycleTracker activityTracker;
    /**
     * Configuration used by the last initialize call; restartSdk passes it back into initialize.
     */
    private static SdkConfiguration sdkConfig;
    /**
     * Callback from the last initialize call, reused by restartSdk and invoked for the onConfigure
     * and onSdkReinitializeNeeded hooks.
     */
    private static SdkCallback lifecycleCallback;
    /**
     * True only while restartSdk is running initialize, which lets a restart start the SDK even
     * when it was stopped and auto-reinitialize is off.
     */
    private static boolean restarting = false;
    /**
     * Class of the most recently resumed activity; set back to null when that same activity
     * pauses, stops or is destroyed, so null means no tracked activity is in front.
     */
    private static Class currentActivityClass;

    /**
     * Applies the configuration to the subsystems, registers the optional in-app plugin, starts
     * registration, notifies the callback and finally phones home, in that order.
     */
    private static void startSdk(Context context, SdkConfiguration config, SdkCallback lifecycleCallback) {
        applyConfig(context, config);
        Logger.debug("MceApplication", "Sdk configuration was applied", "SdLfck", "SdInit");

        try {
            // the optional in-app module is loaded by name, so its absence is caught below
            PluginRegistry.registerPlugin("inApp", (SdkPlugin) Class.forName("app.inapp.InAppPlugin").newInstance());
            Logger.debug("MceApplication", "Registered inApp plugin", "SdLfck", "SdInit", "Plg", "PlgInA");
        } catch (Exception e) {
            Logger.debug("MceApplication", "No inApp plugin found", "SdLfck", "SdInit", "Plg", "PlgInA");
        }

        // Registration starts only after applyConfig has written its settings, so the base URL,
        // messaging provider and registration flags are already stored.
        SdkManager.getRegistrationHandler().start(context, config);
        Logger.debug("MceApplication", "Sdk started " + config, "SdLfck", "SdInit");
        // Any throwable from the app's onConfigure is caught and logged, so a faulty hook cannot
        // skip the phone-home call that follows.
        if (lifecycleCallback != null) {
            try {
                lifecycleCallback.onConfigure(config);
            } catch (Throwable e) {
                Logger.error("MceApplication", "Error caught in lifecycle callback onStart", e);
            }
        }

        PhoneHomeManager.phoneHomeOnStartup(context);
    }

    /**
     * Fills in a registration state only when none is stored. The checks run in priority order: an
     * old app key gives UPDATING, a stopped SDK gives STOPPED, a known channel id gives
     * REGISTERED, otherwise UNREGISTERED. For example, a fresh install with no old key, not
     * stopped and no channel id ends as UNREGISTERED.
     */
    private static void updateRegistrationStatus(Context context) {
        RegistrationState state = SdkManager.getRegistrationHandler().getRegistrationState(context);
        // A state that is already stored is left untouched, so a STOPPED or REGISTERED value
        // survives every launch.
        if (state == null) {
            if (RegistrationClient.hasOldAppKey(context)) {
                RegistrationClient.setRegistrationState(context, RegistrationState.UPDATING);
            } else if (RegistrationClient.isSdkStopped(context)) {
                RegistrationClient.setRegistrationState(context, RegistrationState.STOPPED);
            } else if (SdkManager.getRegistrationHandler().getAppInfo(context).getChannelId() != null) {
                RegistrationClient.setRegistrationState(context, RegistrationState.REGISTERED);
            } else {
                RegistrationClient.setRegistrationState(context, RegistrationState.UNREGISTERED);
            }
        }
    }

    /**
     * Copies the parsed configuration into the preferences and singletons of each subsystem. Most
     * setters receive the application context derived from the given context.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static void applyConfig(Context context, SdkConfiguration config) {
        // Notification settings from config
        SdkManager.getNotificationManager().getDefaults().setGroupByAttribution(context.getApplicationContext(), config.isGroupNotificationsByAttribution());

        // Media manager settings from config
        MediaManager.initialize(context.getApplicationContext(), config);

        // Wakelocks
        PreferenceHelper.putLong(context.getApplicationContext(), "MCE_SDK_MAX_WAKELOCK_COUNT_PER_HOUR", config.getMaxWakeLocksPerHour());

        // Inbox control
        String inboxControl = config.getInboxControl();
        // The inbox control setting holds a class name that is created by reflection; a missing or wrong
        // class is logged and init continues.
        if (inboxControl != null && inboxControl.length() > 0) {
            // The class needs a public no-arg constructor and must implement InboxControl; a
            // missing class, a failed constructor or a ClassCastException all land in the catch,
            // and init carries on without a custom inbox control.
            try {
                InboxControlManager.InboxControl ctl = (InboxControlManager.InboxControl) Class.forName(inboxControl).newInstance();
                InboxControlManager.setInboxControl(ctl);
            } catch (Exception e) {
                Logger.error("MceApplication", "Failed to apply inbox control " + inboxControl, e, "SdLfck", "SdInit");
            }
        }

        // Location sync settings
        SdkConfiguration.LocationConfiguration.SyncConfiguration locationConf = config.getLocationConfiguration().getSyncConfiguration();
        // Location sync values are stored as given; the interval and responsiveness are read
        // through the millisecond getters.
        LocationPreferences.setLocationsSearchRadius(context.getApplicationContext(), locationConf.getLocationSearchRadius());
        LocationPreferences.setMinLocationsPerSearch(context.getApplicationContext(), locationConf.getMinLocationsForSearch());
        LocationPreferences.setMaxLocationsPerSearch(context.getApplicationContext(), locationConf.getMaxLocationsForSearch());
        LocationPreferences.setRefAreaRadius(context.getApplicationContext(), locationConf.getSyncRadius());
        LocationPreferences.setSyncInterval(context.getApplicationContext(), locationConf.getSyncIntervalMillis());
        LocationPreferences.setLocationResponsiveness(context.getApplicationContext(), locationConf.getLocationResponsivenessMillis());

        // iBeacon settings
        SdkConfiguration.LocationConfiguration.IBeaconConfiguration beaconConf = config.getLocationConfiguration().getIBeaconConfiguration();
        // Beacon scan durations and intervals in the configuration are treated as seconds and
        // stored as milliseconds, e.g. a duration of 5 becomes 5000.
        BeaconScanSettings.setForegroundScanDuration(context.getApplicationContext(), beaconConf.getBeaconForegroundScanDuration() * 1000);
        BeaconScanSettings.setForegroundScanInterval(context.getApplicationContext(), beaconConf.getBeaconForegroundScanInterval() * 1000);
        BeaconScanSettings.setBackgroundScanDuration(context.getApplicationContext(), beaconConf.getBeaconBackgroundScanDuration() * 1000);
        BeaconScanSettings.setBackgroundScanInterval(context.getApplicationContext(), beaconConf.getBeaconBackgroundScanInterval() * 1000);
        // A null UUID writes nothing, so any UUID stored earlier stays in effect, and a warning is
        // logged.
        if (beaconConf.getUuid() != null) {
            BeaconScanSettings.setUuid(context.getApplicationContext(), beaconConf.getUuid());
        } else {
            Logger.warn("MceApplication", "Beacon UUID is null", "SdLfck", "SdInit", "Loc", "Bcn");
        }

        // BLE iBeacon scan support
        if (LocationPreferences.isLocationsEnabled(context.getApplicationContext())) {
            LocationPreferences.LocationsState state = LocationPreferences.loadLocationsState(context.getApplicationContext());
            Logger.debug("MceApplication", "@Location tracked beacons on start are: " + state.getTrackedIBeacons(), "SdLfck", "SdInit", "Loc", "Bcn");
            if (!state.getTrackedIBeacons().isEmpty()) {
                Logger.verbose("MceApplication", "iBeacons found. Initializing bluetooth scanner", "SdLfck", "SdInit", "Loc", "Bcn");
                BluetoothScanService.startScanner(context.getApplicationContext());
            } else {
                Logger.verbose("MceApplication", "iBeacons not found.", "SdLfck", "SdInit", "Loc", "Bcn");
            }
            LocationManager.enableLocationSupport(context.getApplicationContext());
        }

        // Base URL
        if (config.getBaseUrl() != null && !config.getBaseUrl().isEmpty()) {
            Endpoint.getInstance().setBaseUrl(config.getBaseUrl());
        }

        // Event upload interval settings
        if (config.getMetricTimeInterval() > 0) {
            SdkPreferences.setEventsInterval(context, config.getMetricTimeIntervalMillis());
        }

        // Registration settings
        RegistrationClient.setInvalidateExistingUser(context.getApplicationContext(), config.isInvalidateExistingUser());
        RegistrationClient.setAutoReinitialize(context.getApplicationContext(), config.isAutoReinitialize());

        // Set messaging service provider
        MessagingManager.selectProvider(context, config.getMessagingService());
    }

    /**
     * Read by the activity tracker to decide whether the activity leaving the foreground is the
     * one that was last resumed.
     */
    public static Class getCurrentActivityClass() {
        return currentActivityClass;
    }

    private static ActivityLifecycleTracker createActivityTracker() {
        return new ActivityLifecycleTracker();
    }

    /**
     * Builds a configuration from JSON text. Only appKey.prod and senderId are required; if either
     * is missing, getJSONObject or getString throws a JSONException. Every other key is optional
     * and falls back to the value already in the new SdkConfiguration, so
     * {"appKey":{"prod":"k"},"senderId":"s"} yields an all-default configuration with those two
     * values.
     */
    public static SdkConfiguration parseConfig(String json) throws JSONException {
        JSONObject config = new JSONObject(json);

        JSONObject appKey = config.getJSONObject("appKey");
        String prodAppKey = appKey.getString("prod");
        String senderId = config.getString("senderId");

        SdkConfiguration sdkConfig = new SdkConfiguration(prodAppKey, senderId);

        sdkConfig.setInvalidateExistingUser(config.optBoolean("invalidateExistingUser", sdkConfig.isInvalidateExistingUser()));
        sdkConfig.setAutoReinitialize(config.optBoolean("autoReinitialize", sdkConfig.isAutoReinitialize()));

        // Without a fallback, optString returns an empty string for a missing key, which
        // applyConfig skips.
        sdkConfig.setBaseUrl(config.optString("baseUrl"));

        // The value must match an enum constant name exactly. Otherwise valueOf throws
        // IllegalArgumentException, which leaves parseConfig and is caught as a general exception
        // by loadConfigFile.
        String serviceProvider = config.optString("messagingService", sdkConfig.getMessagingService().name());
        sdkConfig.setMessagingService(SdkConfiguration.MessagingService.valueOf(serviceProvider));

        sdkConfig.setSessionsEnabled(config.optBoolean("sessionsEnabled", sdkConfig.isSessionsEnabled()));
        sdkConfig.setSessionTimeout(config.optInt("sessionTimeout", sdkConfig.getSessionTimeout()));
        sdkConfig.setMetricTimeInterval(config.optInt("metricTimeInterval", sdkConfig.getMetricTimeInterval()));
        // The log level text goes through Logger.LogLevel.parse, with the current level's name as
        // the fallback text.
        sdkConfig.setLogLevel(Logger.LogLevel.parse(config.optString("loglevel", sdkConfig.getLogLevel().name())));
        sdkConfig.setLogFile(config.optBoolean("logfile", sdkConfig.isLogFile()));
        sdkConfig.setLogIterations(config.optInt("logIterations", sdkConfig.getLogIterations()));
        sdkConfig.setLogIterationDurationInHours(config.optInt("logIterationDurationInHours", sdkConfig.getLogIterationDurationInHours()));
        sdkConfig.setLogBufferSize(config.optInt("logBufferSize", sdkConfig.getLogBufferSize()));
        sdkConfig.setUseInMemoryImageCache(config.optBoolean("useInMemoryImageCache", sdkConfig.isUseInMemoryImageCache()));
        sdkConfig.setUseFileImageCache(config.optBoolean("useFileImageCache", sdkConfig.isUseFileImageCache()));
        sdkConfig.setInMemoryImageCacheCapacityInMB(config.optInt("inMemoryImageCacheCapacityInMB", sdkConfig.getInMemoryImageCacheCapacityInMB()));
        sdkConfig.setFileImageCacheCapacityInMB(config.optInt("fileImageCacheCapacityInMB", sdkConfig.getFileImageCacheCapacityInMB()));
        sdkConfig.setGroupNotificationsByAttribution(config.optBoolean("groupNotificationsByAttribution", sdkConfig.isGroupNotificationsByAttribution()));
        sdkConfig.setMaxWakeLocksPerHour(config.optLong("maxWakeLocksPerHour", sdkConfig.getMaxWakeLocksPerHour()));
        sdkConfig.setAutoInitialize(config.optBoolean("autoInitialize", sdkConfig.isAutoInitialize()));
        // An absent inboxControl keeps the configuration's existing value; applyConfig later
        // creates the named class by reflection.
        sdkConfig.setInboxControl(config.optString("inboxControl", sdkConfig.getInboxControl()));

        // The location, database and nested objects are optional; an absent section leaves its
        // whole sub-configuration at defaults.
        JSONObject location = config.optJSONObject("location");
        if (location != null) {
            JSONObject sync = location.optJSONObject("sync");
            if (sync != null) {
                SdkConfiguration.LocationConfiguration.SyncConfiguration syncConfig = sdkConfig.getLocationConfiguration().getSyncConfiguration();
                syncConfig.setLocationSearchRadius(sync.optInt("locationSearchRadius", syncConfig.getLocationSearchRadius()));
                syncConfig.setSyncRadius(sync.optInt("syncRadius", syncConfig.getSyncRadius()));
                syncConfig.setSyncInterval(sync.optInt("syncInterval", syncConfig.getSyncInterval()));
                syncConfig.setLocationResponsiveness(sync.optInt("locationResponsiveness", syncConfig.getLocationResponsiveness()));
                // Unlike its neighbours, this key falls back to a fixed 1 rather than the current
                // value whenever a sync object is present.
                syncConfig.setMinLocationsForSearch(sync.optInt("minLocationsForSearch", 1));
                syncConfig.setMaxLocationsForSearch(sync.optInt("maxLocationsForSearch", syncConfig.getMaxLocationsForSearch()));
            }

            JSONObject request = location.optJSONObject("request");
            if (request != null) {
                SdkConfiguration.LocationConfiguration.RequestConfiguration requestConfig = sdkConfig.getLocationConfiguration().getRequestConfiguration();
                // Request intervals are written in seconds in the JSON and stored in milliseconds
                // with a floor of 1000 ms. For example, 30 becomes 30000 and 0 becomes 1000. An
                // absent key round-trips the current value, so a stored 2500 ms becomes 2 and then
                // 2000.
                requestConfig.setInterval(Math.max(1000L, request.optLong("interval", requestConfig.getInterval() / 1000L) * 1000L));
                requestConfig.setFastestInterval(Math.max(1000L, request.optLong("fastestInterval", requestConfig.getFastestInterval() / 1000L) * 1000L));
                requestConfig.setSmallestDisplacement(request.optInt("smallestDisplacement", requestConfig.getSmallestDisplacement()));
                // An absent priority passes an empty string to parsePriority, and its result
                // replaces the stored priority in every case.
                String priority = request.optString("priority", "");
                requestConfig.setPriority(GeofenceBroadcastReceiver.parsePriority(priority));
            }

            JSONObject ibeacon = location.optJSONObject("ibeacon");
            if (ibeacon != null) {
                SdkConfiguration.LocationConfiguration.IBeaconConfiguration iBeaconConfig = sdkConfig.getLocationConfiguration().getIBeaconConfiguration();
                // iBeacon timings stay in seconds here; applyConfig converts them to milliseconds
                // when storing.
                iBeaconConfig.setUuid(ibeacon.optString("uuid", iBeaconConfig.getUuid()));
                iBeaconConfig.setBeaconForegroundScanDuration(ibeacon.optInt("beaconForegroundScanDuration", iBeaconConfig.getBeaconForegroundScanDuration()));
                iBeaconConfig.setBeaconForegroundScanInterval(ibeacon.optInt("beaconForegroundScanInterval", iBeaconConfig.getBeaconForegroundScanInterval()));
                iBeaconConfig.setBeaconBackgroundScanDuration(ibeacon.optInt("beaconBackgroundScanDuration", iBeaconConfig.getBeaconBackgroundScanDuration()));
                iBeaconConfig.setBeaconBackgroundScanInterval(ibeacon.optInt("beaconBackgroundScanInterval", iBeaconConfig.getBeaconBackgroundScanInterval()));
            }
        }

        JSONObject database = config.optJSONObject("database");
        if (database != null) {
            // Database keys name implementation, encryption provider and key generator classes;
            // initialize copies them into the preferences and encryption settings.
            SdkConfiguration.DatabaseConfiguration db = sdkConfig.getDatabaseConfiguration();
            db.setDatabaseImplClassName(database.optString("impl", db.getDatabaseImplClassName()));
            db.setEncryptionProviderClassName(database.optString("encryptionProvider", db.getEncryptionProviderClassName()));
            db.setKeyGeneratorClassName(database.optString("keyGenerator", db.getKeyGeneratorClassName()));
            db.setKeyRotationIntervalInDays(database.optInt("keyRotationIntervalInDays", db.getKeyRotationIntervalInDays()));
            db.setEncrypted(database.optBoolean("encrypted", db.isEncrypted()));
        }

        return sdkConfig;
    }

    /**
     * Initializes and starts the sdk with a given sdk configuration.
     * When no configuration is given, it is loaded from MceConfig.json or from the application metadata.
     *
     * @param application the Android application object
     * @param sdkConfig   the configuration of the sdk, may be null
     * @param callback    the lifecycle callback, may be null
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void initSdk(final Application application, final SdkConfiguration sdkConfig, final SdkCallback callback) {
        // The whole init is wrapped so that any throwable is logged instead of failing the
        // application's startup.
        try {
            // A null sdkConfig is resolved from the asset file and then from the manifest
            // metadata.
            SdkConfiguration config = resolveConfig(application, sdkConfig, callback);

            // persist the configuration
            SdkPreferences.setSdkConfiguration(application, config);

            // Without any configuration source nothing further happens, and no lifecycle tracker
            // is registered.
            if (config == null) {
                Logger.error("MceApplication", "No sdk configuration found. Aborting init");
                return;
            }

            // The stored state is read before the auto-initialize check because a STOPPED state
            // changes both branches below.
            RegistrationState state = SdkManager.getRegistrationHandler().getRegistrationState(application);

            // tentative init: wait for the internal init call unless the sdk was stopped before
            if (!config.isAutoInitialize()) {
                // With autoInitialize off, a fresh or registered install returns here, waiting for
                // a later init call that can use the configuration persisted above. Only a
                // previously stopped SDK continues.
                if (!RegistrationState.STOPPED.equals(state)) {
                    Logger.debug("MceApplication", "Tentative init. Waiting for internal init call");
                    return;
                }
                Logger.debug("MceApplication", "SDK was initiated before. Tentative init is executed");
            }

            // A stopped SDK is reset to UNREGISTERED before initialization;
            // updateRegistrationStatus then keeps that value, since it only fills a missing state.
            if (RegistrationState.STOPPED.equals(state)) {
                RegistrationClient.setRegistrationState(application, RegistrationState.UNREGISTERED);
            }

            registerActivityTracker(application, config, callback);
        } catch (Throwable t) {
            Logger.error("MceApplication", "Failed to init sdk", t);
        }
    }

    /**
     * Passes a null configuration, so the settings always come from MceConfig.json or, failing
     * that, the manifest metadata.
     */
    public static void initSdkWithCallback(final Application application, final SdkCallback callback) {
        initSdk(application, null, callback);
    }

    /**
     * The tracker is registered before initialize runs, so it receives lifecycle events even when
     * initialize returns early. The duplicate guard in initialize does not cover this
     * registration.
     */
    private static void registerActivityTracker(Application application, final SdkConfiguration sdkConfig, final SdkCallback callback) {
        application.registerActivityLifecycleCallbacks(activityTracker = createActivityTracker());

        initialize(application, sdkConfig, callback);
    }

    /**
     * Profile entries are written only when file logging was set up. A failure here is reported
     * through android.util.Log directly rather than through Logger.
     */
    private static void configureLogging(Context context, SdkConfiguration config) {
        try {
            // This local variable shadows the static initialized guard and only reflects the
            // result of file logging.
            boolean initialized = Logger.initFileLogging(context, config);
            if (initialized) {
                Logger.profile("appKey", config.getAppKey());
                Logger.profile("senderId", config.getSenderId());
                Logger.profile("sessionEnabled", String.valueOf(config.isSessionsEnabled()));
                Logger.profile("sessionDurationInMinutes", String.valueOf(config.getSessionTimeout()));
                Logger.profile("metricsTimeInterval", String.valueOf(config.getMetricTimeInterval()));
                Logger.profile("logLevel", String.valueOf(config.getLogLevel()));
            }
        } catch (Exception e) {
            Log.e("MceApplication", "Failed to initiate logging: " + e);
        }
    }

    /**
     * Runs initialize from the persisted configuration with no callback, but only if init has not
     * run yet and a configuration was saved by initSdk.
     */
    private static void verifyInit(Context context) {
        if (initialized) {
            Logger.debug("MceApplication", "Init was already called. Init is verified");
            return;
        }

        SdkConfiguration config = SdkPreferences.getSdkConfiguration(context);
        if (config == null) {
            Logger.debug("MceApplication", "No configuration was detected. Aborting init verification");
            return;
        }

        initialize(context, config, null);
    }

    /**
     * Instantiates the handler named by "class" through its no-arg constructor and registers it
     * under "type". Any exception propagates to loadPlugin and ends processing of the remaining
     * entries in that plugin file.
     */
    private static void loadNotificationAction(Context context, JSONObject loadSpec) throws ClassNotFoundException, JSONException, InstantiationException, IllegalAccessException {
        Class c = Class.forName(loadSpec.getString("class"));
        ActionHandler ah = (ActionHandler) c.newInstance();
        String initOptions = loadSpec.optString("initOptions");
        // Blank or absent initOptions skip init entirely, whereas loadNotificationType calls init
        // with null options in that case.
        if (initOptions != null && initOptions.trim().length() > 0) {
            ah.init(context, new JSONObject(initOptions.trim()));
        }
        ActionHandlers.registerHandler(loadSpec.getString("type"), ah);
    }

    /**
     * Reads and parses the bundled MceConfig.json. A missing asset is only a warning, and other
     * read or parse failures are logged. Both cases return null, so resolveConfig falls back to
     * the manifest metadata.
     */
    private static SdkConfiguration loadConfigFile(Context context) {
        try {
            String config = AssetReader.readAsset(context, "MceConfig.json");
            return parseConfig(config);
        } catch (FileNotFoundException e) {
            Log.w("MceApplication", "SDK config file not found");
        } catch (Exception e) {
            Log.e("MceApplication", "Failed to load sdk config file", e);
        }

        return null;
    }

    /**
     * Builds a configuration from the application's manifest meta-data. Each optional key
     * overrides a default only when present, and a missing bundle or a failed lookup returns null.
     */
    private static SdkConfiguration loadConfigFromMetadata(Context context, SdkCallback callback) {
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (Exception e) {
            Log.e("MceApplication", "Failed to get application metadata", e);
        }

        // No meta-data means no configuration at all, so resolveConfig returns null and initSdk
        // aborts.
        if (metaData == null) {
            return null;
        }

        // get().toString() accepts values the manifest stores as numbers as well as strings;
        // trimming drops surrounding spaces, and an absent key yields null.
        String appKey = metaData.containsKey("mceAppKey") ? metaData.get("mceAppKey").toString().trim() : null;
        String senderId = metaData.containsKey("mceSenderId") ? metaData.get("mceSenderId").toString().trim() : null;

        SdkConfiguration configuration = new SdkConfiguration(appKey, senderId);

        if (metaData.containsKey("invalidateExistingUser"))
            configuration.setInvalidateExistingUser(metaData.getBoolean("invalidateExistingUser"));

        if (metaData.containsKey("autoReinitialize"))
            configuration.setAutoReinitialize(metaData.getBoolean("autoReinitialize"));
        if (metaData.containsKey("mceSessionEnabled"))
            configuration.setSessionsEnabled(metaData.getBoolean("mceSessionEnabled"));

        if (metaData.containsKey("mceSessionDuration"))
            configuration.setSessionTimeout(metaData.getInt("mceSessionDuration"));

        if (metaData.containsKey("loglevel")) {
            String l = metaData.getString("loglevel");
            Logger.LogLevel level = Logger.LogLevel.parse(l);
            Log.d("MceApplication", "Meta data log level: " + level + " [" + l + "]");
            configuration.setLogLevel(level);
        }

        if (metaData.containsKey("logfile"))
            configuration.setLogFile(metaData.getBoolean("logfile"));

        if (metaData.containsKey("logIterations"))
            configuration.setLogIterations(metaData.getInt("logIterations"));

        if (metaData.containsKey("logIterationDurationInHours")) {
            configuration.setLogIterationDurationInHours(metaData.getInt("logIterationDurationInHours"));
        }

        if (metaData.containsKey("logBufferSize"))
            configuration.setLogBufferSize(metaData.getInt("logBufferSize"));

        if (metaData.containsKey("mceServer"))
            configuration.setBaseUrl(metaData.get("mceServer").toString());

        if (metaData.containsKey("eventsInterval"))
            configuration.setMetricTimeInterval(metaData.getInt("eventsInterval"));

        if (metaData.containsKey("useInMemoryImageCache"))
            configuration.setUseInMemoryImageCache(metaData.getBoolean("useInMemoryImageCache"));

        if (metaData.containsKey("useFileImageCache"))
            configuration.setUseFileImageCache(metaData.getBoolean("useFileImageCache"));

        if (metaData.containsKey("inMemoryImageCacheCapacityInMB"))
            configuration.setInMemoryImageCacheCapacityInMB(metaData.getInt("inMemoryImageCacheCapacityInMB"));

        if (metaData.containsKey("fileImageCacheCapacityInMB"))
            configuration.setFileImageCacheCapacityInMB(metaData.getInt("fileImageCacheCapacityInMB"));

        if (metaData.containsKey("groupNotificationsByAttribution"))
            configuration.setGroupNotificationsByAttribution(metaData.getBoolean("groupNotificationsByAttribution"));

        if (metaData.containsKey("maxWakeLocksPerHour"))
            configuration.setMaxWakeLocksPerHour(metaData.getLong("maxWakeLocksPerHour"));

        // @Location
        SdkConfiguration.LocationConfiguration.SyncConfiguration syncConfig = configuration.getLocationConfiguration().getSyncConfiguration();

        if (metaData.containsKey("locationsSearchRadius"))
            syncConfig.setLocationSearchRadius(metaData.getInt("locationsSearchRadius"));

        if (metaData.containsKey("minLocationsForSearch"))
            syncConfig.setMinLocationsForSearch(metaData.getInt("minLocationsForSearch"));

        // The maximum is clamped to at least 1, e.g. a value of 0 is stored as 1. The minimum
        // above has no such clamp.
        if (metaData.containsKey("maxLocationsForSearch"))
            syncConfig.setMaxLocationsForSearch(Math.max(1, metaData.getInt("maxLocationsForSearch")));

        if (metaData.containsKey("syncRadius"))
            syncConfig.setSyncRadius(metaData.getInt("syncRadius"));

        if (metaData.containsKey("syncInterval"))
            syncConfig.setSyncInterval(metaData.getInt("syncInterval"));

        if (metaData.containsKey("locationResponsiveness"))
            syncConfig.setLocationResponsiveness(metaData.getInt("locationResponsiveness"));

        SdkConfiguration.LocationConfiguration.RequestConfiguration requestConfiguration = configuration.getLocationConfiguration().getRequestConfiguration();

        // Seconds are converted to milliseconds without the 1000 ms floor that parseConfig
        // applies, so 0 stays 0 here.
        if (metaData.containsKey("locationRequestInterval"))
            requestConfiguration.setInterval(metaData.getLong("locationRequestInterval") * 1000L);

        if (metaData.containsKey("locationFastestRequestInterval"))
            requestConfiguration.setFastestInterval(metaData.getLong("locationFastestRequestInterval") * 1000L);

        if (metaData.containsKey("locationSmallestDisplacement"))
            requestConfiguration.setSmallestDisplacement(metaData.getInt("locationSmallestDisplacement"));

        if (metaData.containsKey("locationRequestPriority")) {
            requestConfiguration.setPriority(GeofenceBroadcastReceiver.parsePriority(metaData.getString("locationRequestPriority")));
        }

        if (metaData.containsKey("autoInitialize"))
            configuration.setAutoInitialize(metaData.getBoolean("autoInitialize"));

        if (metaData.containsKey("inboxControl"))
            configuration.setInboxControl(metaData.getString("inboxControl"));

        SdkConfiguration.LocationConfiguration.IBeaconConfiguration iBeaconConfiguration = configuration.getLocationConfiguration().getIBeaconConfiguration();
        if (metaData.containsKey("beaconForegroundScanDuration"))
            iBeaconConfiguration.setBeaconForegroundScanDuration(metaData.getInt("beaconForegroundScanDuration"));
        if (metaData.containsKey("beaconForegroundScanInterval"))
            iBeaconConfiguration.setBeaconForegroundScanInterval(metaData.getInt("beaconForegroundScanInterval"));
        if (metaData.containsKey("beaconBackgroundScanDuration"))
            iBeaconConfiguration.setBeaconBackgroundScanDuration(metaData.getInt("beaconBackgroundScanDuration"));
        if (metaData.containsKey("beaconBackgroundScanInterval"))
            iBeaconConfiguration.setBeaconBackgroundScanInterval(metaData.getInt("beaconBackgroundScanInterval"));
        if (metaData.containsKey("uuid"))
            iBeaconConfiguration.setUuid(metaData.getString("uuid"));

        // Database and encryption class names use db-prefixed keys here, unlike the unprefixed
        // names in the JSON file.
        SdkConfiguration.DatabaseConfiguration db = configuration.getDatabaseConfiguration();
        if (metaData.containsKey("dbImpl"))
            db.setDatabaseImplClassName(metaData.getString("dbImpl"));
        if (metaData.containsKey("dbEncryptionProvider"))
            db.setEncryptionProviderClassName(metaData.getString("dbEncryptionProvider"));
        if (metaData.containsKey("dbKeyGenerator"))
            db.setKeyGeneratorClassName(metaData.getString("dbKeyGenerator"));
        if (metaData.containsKey("dbEncrypted"))
            db.setEncrypted(metaData.getBoolean("dbEncrypted"));
        if (metaData.containsKey("dbKeyRotationIntervalInDays"))
            db.setKeyRotationIntervalInDays(metaData.getInt("dbKeyRotationIntervalInDays"));

        // The callback sees the raw bundle after the configuration is built, so it can read keys
        // of its own; its failures are logged and do not affect the result.
        if (callback != null) {
            try {
                callback.handleMetadata(metaData);
            } catch (Throwable e) {
                Log.e("MceApplication", "Error caught in lifecycle callback handleMetadata", e);
            }
        }

        // The full bundle is dumped only at verbose level, judged by the level just parsed from
        // the meta-data.
        if (Logger.LogLevel.verbose.equals(configuration.getLogLevel())) {
            Log.d("MceApplication", "Meta data is " + metaData);
        }

        return configuration;
    }

    /**
     * Precedence is the given configuration, then the asset file, then the manifest meta-data,
     * which is consulted only when the file is missing or unreadable. During initSdk this runs
     * twice, but initialize receives a non-null configuration, so the second call returns it
     * unchanged.
     */
    private static SdkConfiguration resolveConfig(Context context, SdkConfiguration sdkConfig, SdkCallback callback) {
        SdkConfiguration config = sdkConfig;

        if (config == null) {
            // fetch config from MceConfig.json file
            config = loadConfigFile(context);

            if (config == null) {
                // fetch config from meta data
                config = loadConfigFromMetadata(context, callback);
            }
        }
        return config;
    }

    /**
     * Reads one plugin descriptor from mce/plugins and processes three optional sections:
     * notification actions, notification types and a custom messaging service class. An exception
     * from an action or type entry leaves this method, so later entries and the messaging service
     * in the same file are skipped.
     */
    private static void loadPlugin(Context context, String name, SdkCallback callback) throws IOException, JSONException,
            ClassNotFoundException, InstantiationException, IllegalAccessException {
        Logger.debug("MceApplication", "Loading plugin: " + name);
        String plugin = AssetReader.readAsset(context, "mce/plugins/" + name);
        JSONObject jobj = new JSONObject(plugin);
        JSONArray actionsSpec = jobj.optJSONArray("notification-actions");
        if (actionsSpec != null) {
            for (int i = 0; i < actionsSpec.length(); i++) {
                JSONObject loadSpec = actionsSpec.getJSONObject(i);
                loadNotificationAction(context, loadSpec);

                // The callback is notified only after the action was registered, once per entry,
                // and its failures are logged without stopping the loop.
                if (callback != null) {
                    try {
                        callback.onPluginActionLoad(loadSpec);
                    } catch (Throwable e) {
                        Logger.error("MceApplication", "Error caught in lifecycle callback onPluginActionLoad", e, "SdLfck", "SdInit", "Plg");
                    }
                }
            }
        }
        JSONArray typesSpec = jobj.optJSONArray("notification-types");
        Logger.debug("MceApplication", "Found types: " + typesSpec + " (" + (typesSpec != null ? typesSpec.length() : "null") + ")");
        if (typesSpec != null) {
            for (int i = 0; i < typesSpec.length(); i++) {
                JSONObject loadSpec = typesSpec.getJSONObject(i);
                loadNotificationType(context, loadSpec);

                if (callback != null) {
                    try {
                        callback.onPluginNotificationTypeLoad(loadSpec);
                    } catch (Throwable e) {
                        Logger.error("MceApplication", "Error caught in lifecycle callback onPluginNotificationTypeLoad", e, "SdLfck", "SdInit", "Plg");
                    }
                }
            }
        }

        // The custom provider class is created only when the key is present. Creation or cast
        // failures are logged, and the plugin's already registered actions and types stay in
        // place.
        String customMessagingService = jobj.optString("messagingService", null);
        if (customMessagingService != null) {
            try {
                SdkModule customMsgService = (SdkModule) Class.forName(customMessagingService).newInstance();
                MessagingManager.registerCustomProvider(customMsgService);
                Logger.debug("MceApplication", "Using custom messaging service " + customMsgService, "SdLfck", "SdInit", "Plg", "MsgSvc");
            } catch (Exception e) {
                Logger.error("MceApplication", "Failed to load custom messaging service " + customMessagingService, e, "SdLfck", "SdInit", "Plg", "MsgSvc");
            }
        }
    }

    /**
     * Lists every descriptor in the mce/plugins asset folder. Each plugin is loaded in its own
     * try, so one broken descriptor does not stop the others, and a failure to list the folder is
     * logged.
     */
    private static void loadPlugins(Context context, SdkCallback callback) {
        try {
            String[] plugins = context.getResources().getAssets().list("mce/plugins");
            if (plugins != null && plugins.length > 0) {
                for (int i = 0; i < plugins.length; i++) {
                    try {
                        loadPlugin(context, plugins[i], callback);
                    } catch (Throwable e) {
                        Logger.error("MceApplication", "Failed loading plugin " + plugins[i], e);
                    }
                }
            } else {
                Logger.debug("MceApplication", "No Plugins found", "SdLfck", "SdInit", "Plg");
            }
        } catch (Exception e) {
            Logger.error("MceApplication", "Error loading plugins", e, "SdLfck", "SdInit", "Plg");
        }
    }

    /**
     * Instantiates the builder named by "class" and registers it under "name". init is always
     * called, with null options when initOptions is blank, and exceptions propagate to loadPlugin.
     */
    private static void loadNotificationType(Context context, JSONObject loadSpec) throws ClassNotFoundException, JSONException,
            InstantiationException, IllegalAccessException {
        Logger.debug("MceApplication", "Loading notification type: " + loadSpec, "SdLfck", "SdInit", "Plg");
        Class c = Class.forName(loadSpec.getString("class"));
        CustomNotificationBuilder builder = (CustomNotificationBuilder) c.newInstance();
        String initOptions = loadSpec.optString("initOptions");
        JSONObject options = initOptions != null && initOptions.trim().length() > 0 ? new JSONObject(initOptions.trim()) : null;
        builder.init(context, options);
        NotificationTypeRegistry.registerBuilder(loadSpec.getString("name"), builder);
    }

    /**
     * Runs the one-time SDK setup: it stores the configuration and callback, sets up logging, the
     * crash hook and the security provider, derives the registration state, loads plugins, applies
     * location and database settings, then decides whether to start the SDK.
     */
    private static void initialize(Context context, SdkConfiguration sdkConfig, SdkCallback callback) {
        if (initialized) {
            Logger.debug("MceApplication", "Duplicate init request detected. Aborting init");
            return;
        }
        // The guard is set before any work, so an init that returns early below, for example on an
        // unavailable database, is not retried until resetInitialized is called.
        initialized = true;

        lifecycleCallback = callback;
        // From initSdk the configuration is already resolved and comes back unchanged; from
        // verifyInit it is the persisted one.
        SdkConfiguration config = resolveConfig(context, sdkConfig, callback);
        sdkConfig = config;
        // Saved statically so restartSdk can run initialize again with the same configuration.
        MceApplication.sdkConfig = sdkConfig;

        configureLogging(context, config);

        // The previous default handler is captured so the new handler can log and flush the error
        // first and then hand it on unchanged.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    Logger.debug("MceApplication", "Unexpected error", e);
                    Logger.flush();
                } catch (Throwable logError) {
                    Logger.error("MceApplication", "Failed to log unexpected error " + e.getMessage(), logError);
                }

                defaultHandler.uncaughtException(t, e);
            }
        });

        try {
            // ProviderInstaller updates the security provider through Google Play services; a
            // failure is logged and init continues with the existing provider.
            ProviderInstaller.installIfNeeded(context);
        } catch (Exception e) {
            Logger.error("MceApplication", "Failed to install provider", "SdLfck", "SdInit");
        }

        // The registration state must exist before plugins load and before startSdk runs
        // registration.
        updateRegistrationStatus(context);

        loadPlugins(context, callback);

        if (LocationPreferences.isLocationsEnabled(context)) {
            GeofenceBroadcastReceiver.startLocationUpdates(context);
        }

        GeofenceStore.getInstance(context).schedule();
        SdkPreferences.setDatabaseImpl(context, config.getDatabaseConfiguration().getDatabaseImplClassName());
        EncryptionSettings.setEncryptionProviderClassName(context, config.getDatabaseConfiguration().getEncryptionProviderClassName());
        EncryptionSettings.setKeyGeneratorClassName(context, config.getDatabaseConfiguration().getKeyGeneratorClassName());
        EncryptionSettings.setEncrypted(context, config.getDatabaseConfiguration().isEncrypted());
        // The rotation interval is converted from days to milliseconds with a minimum of one day,
        // so 0 gives 86,400,000 ms and 7 gives 604,800,000 ms; the 24L factor keeps the product in
        // long arithmetic.
        EncryptionSettings.setKeyRotationIntervalMillis(context, Math.max(1, config.getDatabaseConfiguration().getKeyRotationIntervalInDays()) * 24L * 60L * 60L * 1000L);

        // If the database is unavailable, init stops here, before the stopped flag is cleared and
        // before the SDK is started.
        if (!DbAdapter.isDatabaseAvailable(context)) {
            Logger.error("MceApplication", "Database not available. Aborting init");
            return;
        }

        // The stopped flag is read before setSdkRunning so the earlier status is still known for
        // the decision below.
        boolean dataDeleted = RegistrationClient.isSdkStopped(context);
        RegistrationClient.setSdkRunning(context);

        // The SDK starts unless all three hold: this is not a restart, the SDK was stopped, and
        // auto-reinitialize is off. A stopped SDK on a normal launch with autoReinitialize false
        // only triggers onSdkReinitializeNeeded. The same case reached through restartSdk starts
        // the SDK.
        if (!restarting && dataDeleted && !config.isAutoReinitialize()) {
            Logger.debug("MceApplication", "GDPR State detected. SDk start disabled", "SdLfck", "SdInit");

            if (lifecycleCallback != null) {
                try {
                    lifecycleCallback.onSdkReinitializeNeeded(context);
                } catch (Throwable e) {
                    Logger.error("MceApplication", "Error caught in lifecycle callback onSdkReinitializeNeeded", e, "SdLfck", "SdInit");
                }
            }
        } else {
            Logger.debug("MceApplication", "Sdk configuration: " + sdkConfig, "SdLfck", "SdInit");
            Logger.debug("MceApplication", "SDk init: restart = " + restarting + ", sdkStopped = " + dataDeleted + ", auto reinitialize: " + config.isAutoReinitialize(), "SdLfck", "SdInit");
            startSdk(context, sdkConfig, callback);
        }
    }

    /**
     * Marks a restart, resets the registration state to UNREGISTERED and reruns initialize with
     * the saved configuration and callback. initialize proceeds only if resetInitialized was
     * called since the last init; otherwise it logs a duplicate request and returns.
     */
    static void restartSdk(Context context) {
        try {
            restarting = true;
            RegistrationClient.setRegistrationState(context, RegistrationState.UNREGISTERED);
            MceApplication.initialize(context, sdkConfig, lifecycleCallback);
            restarting = false;
            // The registration reset runs after initialize, once the restart flag is cleared
            // again.
            RegistrationClient.resetRegistration(context, false);
        } catch (Throwable t) {
            Logger.error("MceApplication", "Failed to restart sdk", t);
        }
    }

    /**
     * Clears the init guard so that a following initialize, reached through restartSdk or
     * verifyInit, runs its full setup again.
     */
    public static void resetInitialized() {
        initialized = false;
    }

    @Override
    public void handleMetadata(Bundle metaData) {
    }

    @Override
    public void onConfigure(SdkConfiguration config) {
    }

    /**
     * super.onCreate runs first, then init with this instance as the callback. Any throwable is
     * logged so that SDK failures do not stop the application's own startup.
     */
    @Override
    public void onCreate() {
        try {
            super.onCreate();
            MceApplication.initSdkWithCallback(this, this);
        } catch (Throwable t) {
            Logger.error("MceApplication", "Failed onCreate", t);
        }
    }

    @Override
    public void onPluginNotificationTypeLoad(JSONObject typeSpec) {
    }

    @Override
    public void onSdkReinitializeNeeded(Context context) {
    }

    @Override
    public void onPluginActionLoad(JSONObject actionSpec) {
    }

    /**
     * Tracks which activity is in front and switches the SDK between foreground and background.
     * The recorded class is set on resume and cleared on pause, stop or destroy only when the same
     * activity is leaving. For example, when A switches to B, A pauses (class null, background,
     * session paused), then B resumes (class B, foreground, session resumed), and A's later stop
     * changes nothing.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            try {
                boolean stopped = RegistrationClient.isSdkStopped(activity.getApplicationContext());

                // Only the recorded activity clears the class, so destroying an activity in the
                // background leaves the foreground state alone.
                if (activity.getClass().equals(MceApplication.getCurrentActivityClass())) {
                    MceApplication.currentActivityClass = null;
                }

                // Nothing is switched when the SDK is stopped, or while another resumed activity
                // is still recorded.
                if (!stopped && MceApplication.getCurrentActivityClass() == null) {
                    BluetoothScanService.setAppForeground(false);
                }
            } catch (Throwable t) {
                Logger.error("MceApplication", "Failed activityDestroyed", t, "SdLfck", "SdAct");
            }
        }

        /**
         * Sessions are on unless the activity's own meta-data sets mceSessionEnabled; a failed
         * metadata lookup also counts as enabled.
         */
        private boolean isSessionEnabled(Activity activity) {
            Bundle data = fetchActivityMetadata(activity);
            if (data != null && data.containsKey("mceSessionEnabled")) {
                return data.getBoolean("mceSessionEnabled");
            } else {
                return true;
            }
        }

        /**
         * Returns the activity's manifest meta-data, or null if it has none or the lookup fails,
         * which is logged.
         */
        private Bundle fetchActivityMetadata(Activity activity) {
            try {
                ActivityInfo meta = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
                if (meta != null) {
                    return meta.metaData;
                }
            } catch (Exception e) {
                Logger.error("MceApplication", "Failed to get metadata for activity " + activity.getLocalClassName(), "SdLfck", "SdAct");
            }

            return null;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            try {
                boolean stopped = RegistrationClient.isSdkStopped(activity.getApplicationContext());
                if (activity.getClass().equals(MceApplication.getCurrentActivityClass())) {
                    MceApplication.currentActivityClass = null;
                }

                // Leaving the foreground tells the scanner the app is in the background and pauses
                // the session, unless the activity disables sessions.
                if (!stopped && MceApplication.getCurrentActivityClass() == null) {
                    BluetoothScanService.setAppForeground(false);

                    if (isSessionEnabled(activity)) {    // sessions may be disabled in the activity metadata
                        SdkManager.onPause(activity.getApplicationContext());
                    }
                }
            } catch (Throwable t) {
                Logger.error("MceApplication", "Failed onPause", t, "SdLfck", "SdAct");
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            try {
                boolean stopped = RegistrationClient.isSdkStopped(activity.getApplicationContext());
                // The class is recorded even when the SDK is stopped, so pause and stop handling
                // can still match the activity.
                MceApplication.currentActivityClass = activity.getClass();

                if (!stopped) {
                    if (isSessionEnabled(activity)) {    // sessions may be disabled in the activity metadata
                        SdkManager.onResume(activity.getApplicationContext());
                    }

                    BluetoothScanService.setAppForeground(true);

                    // Services are checked at most once a minute on resume. With no stored time,
                    // it only stores now plus 60 s. With a past time, it ensures the alarms are
                    // alive and stores now plus 60 s. A future time does nothing. Example: a first
                    // resume at 0 stores 60000, a resume at 30 s does nothing, and one at 90 s
                    // ensures and stores 150000.
                    long time = SdkPreferences.getNextServiceActivation(activity.getApplicationContext());
                    if (time > 0L) {
                        if (System.currentTimeMillis() > time) {
                            Logger.debug("MceApplication", "ensuring services");
                            (new AlarmScheduler(activity.getApplicationContext())).ensureAlive(false);
                            time = System.currentTimeMillis() + 1000L * 60L;
                            SdkPreferences.setNextServiceActivation(activity.getApplicationContext(), time);
                        }
                    } else {
                        time = System.currentTimeMillis() + 1000L * 60L;
                        SdkPreferences.setNextServiceActivation(activity.getApplicationContext(), time);
                    }
                }
            } catch (Throwable t) {
                Logger.error("MceApplication", "Failed onResume", t, "SdLfck", "SdAct");
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            try {
                boolean stopped = RegistrationClient.isSdkStopped(activity.getApplicationContext());
                if (activity.getClass().equals(MceApplication.getCurrentActivityClass())) {
                    MceApplication.currentActivityClass = null;
                }

                // As with pause, only the recorded activity's stop moves the scanner to background
                // mode, and the session is not touched here.
                if (!stopped && MceApplication.getCurrentActivityClass() == null) {
                    BluetoothScanService.setAppForeground(false);
                }
            } catch (Throwable t) {
                Logger.error("MceApplication", "Failed activityStopped", t, "SdLfck", "SdAct");
            }
        }
    }
}
