package app.mce;

import android.content.Context;

import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.alarm.AlarmScheduler;
import app.alarm.BaseAlarmReceiver;
import app.attributes.AttributesClient;
import app.attributes.AttributesDatabase;
import app.attributes.StoredAttributes;
import app.cleanup.Cleanup;
import app.events.EventRecorder;
import app.events.EventSender;
import app.events.EventRecorderImpl;
import app.events.EventSenderImpl;
import app.geofence.GeofenceTaskScheduler;
import app.log.DateUtils;
import app.log.DirectExecutor;
import app.log.Logger;
import app.notification.ActionHandler;
import app.notification.ActionHandlers;
import app.notification.NotificationSettings;
import app.plugin.ContextPlugin;
import app.plugin.PluginRegistry;
import app.plugin.SdkPlugin;
import app.config.PushConfigProvider;
import app.sdk.support.PreferenceHelper;
import app.sdk.support.SdkPreferences;
import app.session.SessionIdProvider;
import app.session.SessionManager;
import app.session.SessionService;
import app.jobs.ActionDispatcher;
import app.state.AppStateTracker;
import app.sync.DataSyncTask;
import app.taskqueue.TaskQueueManager;
import attribute.AttributeSender;
import attribute.AttributesManager;
import co.ralbevio.mobile.push.sdk.notification.NotifSettings;
import co.ralbevio.mobile.push.sdk.notification.NotificationsUtility;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClient;

/**
 * Utility class with features to be used across the SDK.
 */
public final class SdkManager {
    /**
     * One shared single-thread executor, so onPause and onResume tasks always run one at a time in
     * submission order. This ordering is what lets the pause and resume times stored in
     * preferences stay consistent.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * The registration handler is built on the same executor, so its work is queued behind the
     * lifecycle tasks.
     */
    private static final PushConfigProvider registrationHandler = new RegistrationClient(executor);
    private static final AttributeSender attributeSender = new AttributesClient();
    private static final EventSender eventSender = new EventSenderImpl();
    private static final NotificationSettings notificationManager = new NotifSettings();

    private SdkManager() {}

    /**
     * Initialize SDK services
     *
     * @param context Application context
     */
    private static void initServices(Context context) {
        // Preferences are cleared first so that the services started below begin from an empty
        // state.
        PreferenceHelper.clearAll(context);
        new DataSyncTask(context).clearQueue();
        // Initialize attributes database
        new AttributesDatabase(context).clearQueue();
        StoredAttributes.flush(context);
        // Create geofence task scheduler
        new GeofenceTaskScheduler(context).clearQueue();
        // Reset last clear timestamp
        TaskQueueManager.setLastClearTime(context, System.currentTimeMillis());
        // Initialize all action handlers
        for (ActionHandler handler : ActionHandlers.getHandlers()) {
            // Only handlers that implement ContextPlugin receive the context; other handlers are
            // skipped.
            if (handler instanceof ContextPlugin) {
                ((ContextPlugin) handler).init(context);
            }
        }
        // Reset alarms storage
        BaseAlarmReceiver.clearPreferences(context);
        AlarmScheduler.resetStorage(context);
        // Pending actions are dispatched only after handlers and alarm storage have been reset.
        ActionDispatcher.getInstance(context).dispatchAll(context);
        SdkPlugin inAppHandler = PluginRegistry.getPlugin("inApp");
        // The registry returns null when no "inApp" plugin was registered, and in that
        // case this step is skipped.
        if (inAppHandler != null) {
            inAppHandler.init(context);
        }
    }

    /**
     * Create an attribute manager instance
     *
     * @return Attribute manager instance
     */
    public static AttributesManager createAttributesManager(boolean testMode) {
        if(testMode) {
            return new AttributesClient(new DirectExecutor());
        } else {
            return new AttributesClient();
        }
    }

    /**
     * Create an event recorder instance
     *
     * @return Event recorder
     */
    public static EventRecorder createEventRecorder(boolean testMode) {
        return new EventRecorderImpl(testMode);
    }

    /**
     * Get the manager responsible for handling notification settings
     *
     * @return Notification settings manager
     */
    public static NotificationSettings getNotificationManager() {
        return notificationManager;
    }

    /**
     * Get the shared attribute sender
     *
     * @return Attribute sender
     */
    public static AttributeSender getAttributeSender() {
        return attributeSender;
    }

    /**
     * Get the SDK Event sender
     *
     * @return SDK event sender
     */
    public static EventSender getEventSender() {
        return eventSender;
    }

    /**
     * Get the object responsible for sending the registration call
     *
     * @return Registration handler
     */
    public static PushConfigProvider getRegistrationHandler() {
        return registrationHandler;
    }

    /**
     * SDK onPause actions
     *
     * @param context application context
     */
    public static void onPause(final Context context) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug("MCE", "SDK onPause", "SdLfck", "SdAct");
                NotificationsUtility.updateNotificationState(context);
                AppStateTracker.updateState(context);
                // Pause times are recorded only while session tracking is enabled, and onResume
                // reads them back.
                if (SdkPreferences.isSessionTrackingEnabled(context)) {
                    // Start the session tracking service when it is enabled
                    if (SdkPreferences.isSessionServiceEnabled(context)) {
                        Logger.info("MCE", "Activating session tracking service");
                        SessionService.start(context, SessionIdProvider.getInstance(), null, true);
                        // This flag tells onResume to stop the service again.
                        SdkPreferences.setSessionServiceActivated(context, true);
                    }
                    // Record values for handling session end
                    Date currentTime = new Date();
                    Logger.debug("MCE", "Recording parameters for session tracking on pause at: " + DateUtils.toSafeString(currentTime), "SdLfck", "SdAct");
                    // The resume time is cleared so that the next onResume cannot treat a stale
                    // resume time as a crash.
                    SdkPreferences.setLastResumeTime(context, null);
                    SdkPreferences.setLastPauseTime(context, currentTime);
                }
                Logger.debug("MCE", "SDK onPause end", "SdLfck", "SdAct");
            }
        });
    }

    /**
     * SDK onResume actions
     *
     * @param context application context
     */
    public static void onResume(final Context context) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug("MCE", "SDK onResume", "SdLfck", "SdAct");
                NotificationsUtility.updateNotificationState(context);
                AppStateTracker.updateState(context);
                // The service started in onPause is stopped here, and only if it was actually
                // activated.
                if (SdkPreferences.isSessionServiceActivated(context)) {
                    Logger.debug("MCE", "Deactivating session tracking service", "SdLfck", "SdAct");
                    SessionService.stop(context, SessionIdProvider.getInstance());
                    SdkPreferences.setSessionServiceActivated(context, false);
                }
                SessionManager.SessionInfo currentSession = SessionManager.current(context);
                if (SdkPreferences.isSessionTrackingEnabled(context)) {
                    long timeout = SdkPreferences.getSessionDuration(context);
                    Date currentTime = new Date();
                    Logger.debug("MCE", "Session state on resume: [" + DateUtils.toSafeString(currentSession.getStartTime()) + " - " + DateUtils.toSafeString(currentSession.getEndTime()) + "]", "SdLfck", "SdAct");
                    // A session start time of null means no session exists yet, so a new session
                    // is started below.
                    if (currentSession.getStartTime() != null) {
                        // Session timed out
                        if (currentSession.getEndTime() != null) {
                            Logger.debug("MCE", "Ending the timed out session and starting a new one at " + DateUtils.toSafeString(currentTime), "SdLfck", "SdAct");
                            SessionManager.endSession(context, currentSession, currentTime);
                        } else {
                            // Current session is still in flight, need to check if app crash was detected
                            Date lastResumeTime = SdkPreferences.getLastResumeTime(context);
                            // The session is still open, but the gap since the last resume is
                            // longer than the timeout. For example, with a timeout of 1,200,000
                            // ms, a resume at 10:00 and now 10:30 gives a 30-minute gap, so the
                            // session is closed as if it ended at 10:20.
                            if (lastResumeTime != null && currentTime.getTime() - lastResumeTime.getTime() > timeout) {
                                Logger.debug("MCE", "Application crash detected. Ending the timed out session and starting a new one at " + DateUtils.toSafeString(currentTime), "SdLfck", "SdAct");
                                // The session keeps its own start and ends exactly one timeout
                                // after the last resume rather than at the current time.
                                currentSession = new SessionManager.SessionInfo(currentSession.getStartTime(), new Date(lastResumeTime.getTime() + timeout));
                                SessionManager.endSession(context, currentSession, currentTime);
                            } else {
                                Logger.debug("MCE", "Keeping current session. New on resume time is: " + DateUtils.toSafeString(currentTime), "SdLfck", "SdAct");
                                // The resume time is only advanced here, so it reflects when the
                                // session was last seen alive.
                                SdkPreferences.setLastResumeTime(context, currentTime);
                                SdkPreferences.setLastPauseTime(context, null);
                            }
                        }
                    } else {
                        Logger.debug("MCE", "No session was detected. Starting a new session at: " + DateUtils.toSafeString(currentTime), "SdLfck", "SdAct");
                        SessionManager.startSession(context, currentTime);
                    }
                } else {
                    // When tracking is disabled, only sessions that already have an end time are
                    // closed, and they are passed a null end.
                    if (currentSession.getStartTime() != null && currentSession.getEndTime() != null) {
                        SessionManager.endSession(context, currentSession, null);
                    }
                }
                Logger.debug("MCE", "SDK onResume end", "SdLfck", "SdAct");
            }
        });
    }

    /**
     * Restart the SDK in a fresh state
     * <p/>
     * We clean all persistent data and restart the SDK core.
     * <p/>
     *
     * @param context context
     */
    static void restart(Context context) {
        Logger.debug("MCE", "Restarting SDK", "SdLfck", "SdInit");
        // The shutdown runs with lifecycle services re-initialised before the core restarts.
        shutdown(context, true);
        refresh(context);
    }

    /**
     * Restart the SDK core
     *
     * @param context context
     */
    static void refresh(Context context) {
        MceApplication.restartSdk(context);
    }

    /**
     * Shutdown
     *
     * @param context context
     */
    static void shutdown(Context context, boolean calledFromLifecycle) {
        // Persistent data is cleaned before services are re-initialised and before the
        // registration state is set to STOPPED.
        Cleanup.clean(context);
        if (calledFromLifecycle) {
            initServices(context);
        }
        RegistrationClient.resetRegistration(context, true);
        RegistrationClient.setRegistrationState(context, RegistrationState.STOPPED);
        // The initialised flag is reset last so that a later start goes through full
        // initialisation.
        MceApplication.resetInitialized();
    }

    /**
     * Get the SDK version
     *
     * @return Version number
     */
    public static String getVersion() {
        return "3.8.1";
    }
}
