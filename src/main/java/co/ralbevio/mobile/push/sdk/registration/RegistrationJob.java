/*
 * Runs queued registration work. Each trigger carries a REGISTRATION_TYPE extra, and createRequest
 * maps it to one RegistrationManager or MessagingManager call. The call's outcome becomes the
 * QueueResult returned to the QueueJob base class. Registration status is read fresh from the
 * handler's AppInfo on each trigger. Most types end early with true when the SDK lacks a user id
 * or channel id. getBackoffPolicy supplies the nested RegistrationBackOff schedule, and
 * getQueueRepository supplies a new DataSyncTask; both are built per call from the given context.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;

import app.alarm.QueueAlarmListener;
import app.alarm.QueueJob;
import app.backoff.BackOffPolicy;
import app.config.AppInfo;
import app.log.Logger;
import app.mce.OperationResult;
import app.mce.RegistrationState;
import app.mce.SdkManager;
import app.messaging2.MessagingManager;
import app.sync.DataSyncTask;
import app.taskqueue.TaskQueueManager;

import java.util.Map;

public class RegistrationJob extends QueueJob {

    @Override
    protected BackOffPolicy getBackoffPolicy(Context context) {
        return new RegistrationBackOff(context);
    }

    @Override
    public TaskQueueManager getQueueRepository(Context context) {
        return new DataSyncTask(context);
    }

    /**
     * Returns true when there is nothing to do: a missing type, or an unregistered SDK for a type
     * that needs registration. Returns false for null extras or an unrecognized type name. In
     * every other case the result comes from the operation that was called.
     */
    @Override
    public QueueAlarmListener.QueueResult createRequest(Context context,
            Map<String, String> extrasParam) {

        Logger.debug("RegistrationJob", "Registration onQueueTrigger was called");

        // Registered means here that the handler's AppInfo holds both a channel id and a user id.
        // The stored sdkState is not consulted for this flag.
        AppInfo appInfo = SdkManager.getRegistrationHandler().getAppInfo(context);
        boolean sdkRegistered = appInfo.getChannelId() != null
                && appInfo.getUserId() != null;

        if (extrasParam != null) {
            String regTypeStr = extrasParam.get("REGISTRATION_TYPE");
            // Extras without a type end with true rather than false, so a request lacking its type
            // is not reported the way a failed operation would be.
            if (regTypeStr == null) {
                return new QueueAlarmListener.QueueResult(true);
            }
            Logger.debug("RegistrationJob", "Registration queue trigger: type = " + regTypeStr);

            // Both delivery channel types make the same MessagingManager.isEnabled call. They differ
            // only in the log message.
            if (RegistrationIntentService.RegistrationType.DELIVERY_CHANNEL_REGISTRATION.name()
                    .equals(regTypeStr)) {
                Logger.debug("RegistrationJob", "Registration queue trigger: registering with delivery channel...");
                if (sdkRegistered) {
                    return new QueueAlarmListener.QueueResult(MessagingManager.
                            isEnabled(context));
                }
                // An unregistered SDK ends the delivery channel work with true and sends no
                // request.
                Logger.debug("RegistrationJob", "Sdk not registered. Aborting...");
                return new QueueAlarmListener.QueueResult(true);
            } else if (RegistrationIntentService.RegistrationType.DELIVERY_CHANNEL_REGISTRATION_UPDATE.name()
                    .equals(regTypeStr)) {
                Logger.debug("RegistrationJob", "Registration queue trigger: updating registration with delivery channel...");
                if (sdkRegistered) {
                    return new QueueAlarmListener.QueueResult(MessagingManager.
                            isEnabled(context));
                }
                Logger.debug("RegistrationJob", "Sdk not registered. Aborting...");
                return new QueueAlarmListener.QueueResult(true);
            } else if (regTypeStr.equals(RegistrationIntentService.RegistrationType.SDK_REGISTRATION.name())) {
                // SDK registration skips the sdkRegistered check. RegistrationManager.register
                // does its own guard: it returns success without any request unless the stored
                // state is UNREGISTERED.
                Logger.debug("RegistrationJob", "Registration queue trigger: registering the sdk...");
                OperationResult op = RegistrationManager.register(context);
                // The operation's error info is carried into the queue result along with its
                // success flag.
                return new QueueAlarmListener.QueueResult(op.isSuccess(),
                        op.getErrorInfo());
            } else if (regTypeStr.equals(RegistrationIntentService.RegistrationType.SDK_REGISTRATION_UPDATE.name())) {
                Logger.debug("RegistrationJob", "Registration queue trigger: sdk registration update...");
                // The update may go ahead without ids only while the stored state is UPDATING. For
                // example, state REGISTERED with a missing user id skips the update and returns
                // true.
                if (!sdkRegistered && !RegistrationState.UPDATING.equals(RegistrationPreferences.getSdkState(context))) {
                    Logger.debug("RegistrationJob", "Sdk not registered. Aborting...");
                    return new QueueAlarmListener.QueueResult(true);
                }
                // The appKey extra may be absent. A null key makes updateRegistration use the
                // stored app key for the URL and send an update event rather than a change event.
                OperationResult operationResult = RegistrationManager.updateRegistration(context,
                        extrasParam.get("appKey"));
                return new QueueAlarmListener.QueueResult(operationResult.isSuccess(), operationResult.getErrorInfo());
            } else if (regTypeStr.equals(RegistrationIntentService.RegistrationType.TIMEZONE_UPDATE.name())) {
                Logger.debug("RegistrationJob", "Registration queue trigger: timezone update...");
                if (sdkRegistered) {
                    // updateTimezone returns success without a request when the device timezone
                    // matches the saved one, so this is cheap to trigger repeatedly.
                    OperationResult operationResult = RegistrationManager.updateTimezone(context);
                    return new QueueAlarmListener.QueueResult(operationResult.isSuccess(), operationResult.getErrorInfo());
                }
                Logger.debug("RegistrationJob", "Sdk not registered. Aborting...");
                return new QueueAlarmListener.QueueResult(true);
            }
        } else {
            // Null extras skip every branch and reach the false result below.
            Logger.debug("RegistrationJob", "Registration wakeful trigger: extra = null, the extra should define a type REGISTRATION_TYPE" +
                    " = " + RegistrationIntentService.RegistrationType.SDK_REGISTRATION.name());
        }
        // Reached for null extras and for any type name that matches none of the five
        // RegistrationType constants checked above.
        return new QueueAlarmListener.QueueResult(false);
    }

    /**
     * Fixed retry schedule for registration work, reported under the name RegBackOff.
     */
    private class RegistrationBackOff extends BackOffPolicy {
        RegistrationBackOff(Context context) {
            super(context);
        }

        @Override
        public long[] getIntervals() {
            // Nine intervals rising from 1 to 90, with the first value repeated. Their unit and
            // how they are applied belong to BackOffPolicy.
            return new long[]{1, 1, 2, 5, 10, 20, 30, 60, 90};
        }

        @Override
        public String getName() {
            return "RegBackOff";
        }
    }
}
