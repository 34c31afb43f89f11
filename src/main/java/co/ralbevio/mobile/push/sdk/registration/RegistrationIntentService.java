/*
 * Queues registration work and carries it out as tasks. addRegistrationTask and
 * addRegistrationTaskWithExtras store a string map in DataSyncTask, with the RegistrationType name
 * under REGISTRATION_TYPE. createRequest reads that type back, checks whether the SDK holds both a
 * channel id and a user id, and calls RegistrationManager or MessagingManager to match, wrapping
 * the outcome in a QueueResult. setAlarm schedules a one-shot wakeup alarm, either at once on init
 * or after the back-off from RegistrationBackOff.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import app.alarm.QueueAlarmListener;
import app.config.AppInfo;
import app.log.Logger;
import app.messaging2.MessagingManager;
import app.mce.OperationResult;
import app.mce.SdkManager;
import app.taskqueue.TaskQueueManager;

import app.sync.DataSyncTask;

import app.backoff.BackOffPolicy;

import java.util.HashMap;
import java.util.Map;

public class RegistrationIntentService extends QueueAlarmListener{

    public RegistrationIntentService() {
        super(RegistrationIntentService.class.getName());
    }

    @Override
    public void setAlarm(Context context, AlarmManager am, PendingIntent alarmIntent, boolean init) {
        // init schedules at once; otherwise the delay comes from getBackoff, driven by the policy
        // that getBackoffPolicy returns.
        long backoff = init ? 0 : getBackoff(context);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + backoff, alarmIntent);
        Logger.debug("RegistrationIntentService", "Registration service was scheduled with interval " + backoff);
    }

    @Override
    public Class getReceiverClass(Context context) {
        return RegistrationJob.class;
    }

    @Override
    protected BackOffPolicy getBackoffPolicy(Context context) {
        return new RegistrationBackOff(context);
    }

    /**
     * Same as the extras variant with no extras, so only the type is stored.
     */
    public static void addRegistrationTask(Context context, RegistrationType type) {
        addRegistrationTaskWithExtras(context, type, null);
    }

    public static void addRegistrationTaskWithExtras(Context context, RegistrationType type, Map<String, String> extras) {
        // Every type except SDK_REGISTRATION needs a channel id (getChannelId) already stored;
        // without one the task is dropped rather than queued.
        if (!RegistrationType.SDK_REGISTRATION.equals(type)) {
            // validate channel id, if it is null ignore the registration task
            AppInfo appInfo = SdkManager.getRegistrationHandler().getAppInfo(context);
            if (appInfo.getChannelId() == null) {
                Logger.debug("RegistrationIntentService", "No chanel detected, aborting registration task " + type);
                return;
            }
        }

        Logger.debug("RegistrationIntentService", "Registration task added with type: " + type);
        Map<String, String> values;
        // A caller-supplied map is used as is and gains the REGISTRATION_TYPE entry, so the
        // caller's map is changed.
        if (extras == null) {
            values = new HashMap<>();
        } else {
            values = extras;
        }

        values.put("REGISTRATION_TYPE", type.name());

        DataSyncTask registrationRepository = new DataSyncTask(context);
        registrationRepository.addTask(new RegistrationIntentService(), values);
    }

    @Override
    public TaskQueueManager getQueueRepository(Context context) {
        return new DataSyncTask(context);
    }

    @Override
    public QueueResult createRequest(Context context, Map<String, String> extra) {
        Logger.debug("RegistrationIntentService", "Registration onQueueTrigger was called");

        AppInfo appInfo = SdkManager.getRegistrationHandler().getAppInfo(context);
        // Registered here means both channel id and user id are present (getChannelId and
        // getUserId of RegistrationInfo).
        boolean isRegistered = appInfo.getChannelId() != null && appInfo.getUserId() != null;

        // Tasks skipped because the SDK is not registered return QueueResult(true), like a
        // success, while a null extra or an unrecognised type ends in QueueResult(false) at the
        // bottom.
        if (extra != null) {
            String type = extra.get("REGISTRATION_TYPE");
            Logger.debug("RegistrationIntentService", "Registration queue trigger: type = " + type);
            
            if (RegistrationType.DELIVERY_CHANNEL_REGISTRATION.name().equals(type)) {
                Logger.debug("RegistrationIntentService", "Registration queue trigger: registering with delivery channel...");
                // Both delivery-channel types only report MessagingManager.isEnabled; no
                // registration call is made here.
                if (isRegistered) {
                    return new QueueResult(MessagingManager.isEnabled(context));
                } else {
                    Logger.debug("RegistrationIntentService", "Sdk not registered. Aborting...");
                    return new QueueResult(true);
                }
            } else if (RegistrationType.DELIVERY_CHANNEL_REGISTRATION_UPDATE.name().equals(type)) {
                Logger.debug("RegistrationIntentService", "Registration queue trigger: updating registration with delivery channel...");
                if (isRegistered) {
                    return new QueueResult(MessagingManager.isEnabled(context));
                } else {
                    Logger.debug("RegistrationIntentService", "Sdk not registered. Aborting...");
                    return new QueueResult(true);
                }

            } else if(type.equals(RegistrationType.SDK_REGISTRATION.name())) {
                Logger.debug("RegistrationIntentService", "Registration queue trigger: registering the sdk...");
                OperationResult operationResult = RegistrationManager.register(getApplicationContext());
                return new QueueResult(operationResult.isSuccess(), operationResult.getErrorInfo());

            } else if(type.equals(RegistrationType.SDK_REGISTRATION_UPDATE.name())) {
                Logger.debug("RegistrationIntentService", "Registration queue trigger: sdk registration update...");
                // An update may also run without a full registration when an old app key is
                // stored, which is the app-key change path in RegistrationClient; the previous key
                // arrives in the appKey extra and is null for tasks queued without extras.
                if (isRegistered || RegistrationPreferences.getOldAppKey(context) != null) {
                    OperationResult operationResult = RegistrationManager.updateRegistration(getApplicationContext(), extra.get("appKey"));
                    return new QueueResult(operationResult.isSuccess(), operationResult.getErrorInfo());
                } else {
                    Logger.debug("RegistrationIntentService", "Sdk not registered. Aborting...");
                    return new QueueResult(true);
                }

            } else if(type.equals(RegistrationType.TIMEZONE_UPDATE.name())) {
                Logger.debug("RegistrationIntentService", "Registration queue trigger: timezone update...");
                if (isRegistered) {
                    OperationResult operationResult = RegistrationManager.updateTimezone(getApplicationContext());
                    return new QueueResult(operationResult.isSuccess(), operationResult.getErrorInfo());
                } else {
                    Logger.debug("RegistrationIntentService", "Sdk not registered. Aborting...");
                    return new QueueResult(true);
                }
            }
        } else {
            Logger.debug("RegistrationIntentService", "Registration wakeful trigger: extra = null, the extra should define a type REGISTRATION_TYPE = " + RegistrationType.SDK_REGISTRATION.name());
        }

        // Reached when the extra map is null or the type matches no branch.
        return new QueueResult(false);
    }

    /**
     * Stored in the task map by name() and matched by name in createRequest, so renaming a
     * constant stops tasks stored under the old name from matching.
     */
    public enum RegistrationType {
        DELIVERY_CHANNEL_REGISTRATION, DELIVERY_CHANNEL_REGISTRATION_UPDATE, SDK_REGISTRATION, SDK_REGISTRATION_UPDATE, TIMEZONE_UPDATE
    }

    /**
     * Supplies the retry schedule used by setAlarm through getBackoff; the sequence runs from 1 up
     * to 90, and BackOffPolicy decides its units and how retries step through it.
     */
    private class RegistrationBackOff extends BackOffPolicy {

        RegistrationBackOff(Context context) {
            super(context);
        }

        @Override
        public long[] getIntervals() {
            return new long[] {
                    1, 1, 2, 5, 10, 20, 30, 60, 90
            };
        }

        @Override
        public String getName() {
            return "RegBackOff";
        }
    }
}
