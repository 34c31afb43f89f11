/*
 * Implements PushConfigProvider over RegistrationPreferences and MessagingPreferences. start hands
 * all its work to the supplied executor. That work applies logging and session settings and
 * verifies the manifest. When the stored state is UNREGISTERED it does first-open setup and queues
 * SDK_REGISTRATION; otherwise it compares the stored app key and delivery channel with the new
 * configuration and queues updates as needed. The other accessors read and write the same
 * preferences, so they show whatever start or the queued registration tasks last stored.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;
import android.content.pm.PackageManager;

import app.config.AppInfo;
import app.config.PushConfigProvider;
import app.log.Logger;
import app.messaging2.MessagingManager;
import app.messaging2.MessagingPreferences;
import app.mce.RegistrationState;
import app.mce.SdkConfiguration;
import app.sdk.support.ManifestVerifier;
import app.sdk.support.SdkPreferences;

import attribute.Attribute;

import co.ralbevio.mobile.push.sdk.attributes.AttributesQueueConsumer;

import app.sync.DeviceAttributes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;

public class RegistrationClient implements PushConfigProvider {
    /**
     * Supplied by the caller and used only by start.
     */
    private Executor executor;

    public RegistrationClient(Executor executor) {
        this.executor = executor;
    }

    /**
     * Setting UPDATING first makes unforced phone homes in PhoneHomeManager abort while that state
     * holds; then the new key is stored.
     */
    private void updateAppKey(String currentAppKey, String appKey, Context context) {
        RegistrationPreferences.setSdkState(context, RegistrationState.UPDATING);
        RegistrationPreferences.setAppKey(context, appKey);
        AppInfo appInfo = getAppInfo(context);

        // A channel id means the device is already registered, so the previous key is saved as the
        // old app key and passed in the extras as appKey for SDK_REGISTRATION_UPDATE; without one,
        // a fresh SDK_REGISTRATION is queued instead.
        if (appInfo.getChannelId() != null) {
            Logger.debug("RegistrationClient", "Updating appKey from " + currentAppKey + " to " + appKey);
            RegistrationPreferences.setOldAppKey(context, currentAppKey);
            Map<String, String> map = new HashMap<String, String>();
            map.put("appKey", currentAppKey);
            RegistrationIntentService.addRegistrationTaskWithExtras(context, RegistrationIntentService.RegistrationType.SDK_REGISTRATION_UPDATE, map);
        } else {
            Logger.debug("RegistrationClient", "New appKey " + appKey + " with no current registration");
            RegistrationIntentService.addRegistrationTask(context, RegistrationIntentService.RegistrationType.SDK_REGISTRATION);
        }
    }

    /**
     * Queues the current device attributes through AttributesQueueConsumer with both flags true,
     * and queues nothing for an empty list; failures are only logged, so start carries on.
     */
    private void compareDeviceAttributes(Context context) {
        try {
            Logger.debug("RegistrationClient", "Comparing device attributes...");
            List<Attribute> attributeList = DeviceAttributes.getDeviceAttributes(context);
            if (!attributeList.isEmpty()) {
                AttributesQueueConsumer.queueAttributes(context, attributeList, true, true, null);
            }
        } catch (PackageManager.NameNotFoundException npe) {
            Logger.error("RegistrationClient", "Failed to retrieve device attributes", npe);
        } catch (JSONException je) {
            Logger.error("RegistrationClient", "Failed to update device attributes", je);
        }
    }

    /**
     * initialize runs before updateSenderId. When the sender id changed, the stored registration
     * id is cleared and true is returned so the caller can queue an update.
     */
    private boolean checkDeliveryChannelUpdate(SdkConfiguration configuration, Context context) {
        MessagingManager.initialize(context, configuration);
        if (MessagingManager.updateSenderId(configuration, context)) {
            Logger.debug("RegistrationClient", "Delivery channel update detected. Setting registration id to null");
            MessagingPreferences.setRegistrationId(context, null);
            return true;
        }

        return false;
    }

    /**
     * Queues at most one registration task, chosen by priority: a changed stored app key, then an
     * evicted old key that differs from the new one, then a sender-id change, then a change in
     * delivery-channel enablement. Device attributes are compared in every case.
     */
    private void handleAppOpened(SdkConfiguration configuration, Context context) {
        Logger.debug("RegistrationClient", "Application was opened before " + configuration);

        boolean wasDeliveryChannelEnabled = MessagingPreferences.isDeliveryChannelEnabled(context);

        boolean isDeliveryChannelEnabled = MessagingManager.hasMessagingService(context, configuration);
        // The earlier enablement was read before this write, so the last branch below compares the
        // old and new values.
        MessagingPreferences.setDeliveryChannelEnabled(context, isDeliveryChannelEnabled);

        String oldAppKey = RegistrationPreferences.getAppKey(context);
        String appKeyEvicted = RegistrationPreferences.getOldAppKey(context);

        String newAppKey = MessagingManager.getAppKey(context, configuration);

        Logger.debug("RegistrationClient", "Comparing app keys: old: " + oldAppKey + " new: " + newAppKey);

        // Example: stored key A with configuration key B updates from A to B. A null stored key
        // with evicted key A and new key B also updates from A. If both stored keys are null, only
        // the channel checks remain.
        if (oldAppKey != null && !oldAppKey.equals(newAppKey)) {
            // The result is ignored because updateAppKey queues its own task, but the call still
            // clears the registration id when the sender changed.
            checkDeliveryChannelUpdate(configuration, context);
            updateAppKey(oldAppKey, newAppKey, context);

        } else if (appKeyEvicted != null && !appKeyEvicted.equals(newAppKey)) {
            Logger.debug("RegistrationClient", "Old appkey detected: " + appKeyEvicted + " issuing appkey update...");
            checkDeliveryChannelUpdate(configuration, context);
            updateAppKey(appKeyEvicted, newAppKey, context);

        } else if (checkDeliveryChannelUpdate(configuration, context)) {
            RegistrationIntentService.addRegistrationTask(context, RegistrationIntentService.RegistrationType.SDK_REGISTRATION_UPDATE);

        } else if (wasDeliveryChannelEnabled != isDeliveryChannelEnabled) {
            RegistrationIntentService.addRegistrationTask(context, RegistrationIntentService.RegistrationType.SDK_REGISTRATION_UPDATE);
        }

        compareDeviceAttributes(context);
    }

    public static String getChannelId(Context context) {
        return RegistrationPreferences.getChannelId(context);
    }

    public static String getOldAppKey(Context context) {
        return RegistrationPreferences.getOldAppKey(context);
    }

    /**
     * Returns 0 when the package lookup fails, so 0 also stands for an unknown version.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException nfe) {}

        return versionCode;
    }

    /**
     * Session tracking interval and session duration are both set from the same session timeout.
     */
    private void saveConfiguration(Context context, SdkConfiguration configuration) {
        Logger.setLevel(configuration.getLogLevel());
        Logger.setFileLogging(configuration.isLogFile());
        SdkPreferences.setSessionTrackingEnabled(context, configuration.isSessionsEnabled());
        SdkPreferences.setSessionTrackingInterval(context, configuration.getSessionTimeoutMillis());
        SdkPreferences.setSessionDuration(context, configuration.getSessionTimeoutMillis());
    }

    /**
     * Sets the app-opened flag to false and stores whether a messaging service is present; the
     * caller queues SDK_REGISTRATION right after this returns.
     */
    private void handleFirstOpen(SdkConfiguration configuration, Context context) {
        Logger.debug("RegistrationClient", "Application is opened for the first time");
        SdkPreferences.setAppOpened(context, false);
        MessagingManager.initialize(context, configuration);
        RegistrationManager.saveRegisteredSdkVersion(context);
        MessagingPreferences.setDeliveryChannelEnabled(context, MessagingManager.hasMessagingService(context, configuration));

        Logger.debug("RegistrationClient", "Sdk initiated");
    }

    /**
     * A stored state takes precedence, and then only STOPPED counts as stopped; the separate
     * stopped flag is used only while no state is stored.
     */
    public static boolean isSdkStopped(Context context) {
        if (RegistrationPreferences.getSdkState(context) == null) {
            return RegistrationPreferences.isSdkStopped(context);
        } else
            return RegistrationState.STOPPED.equals(RegistrationPreferences.getSdkState(context));
    }

    public static boolean hasOldAppKey(Context context) {
        return RegistrationPreferences.getOldAppKey(context) != null;
    }

    public static void setSdkRunning(Context context) {
        RegistrationPreferences.setSdkInitiated(context, true);
    }

    public static void setAutoReinitialize(Context context, boolean autoReinitialize) {
        RegistrationPreferences.setAutoReinitialize(context, autoReinitialize);
    }

    public static void setInvalidateExistingUser(Context context, boolean invalidateExistingUser) {
        RegistrationPreferences.setInvalidateExistingUser(context, invalidateExistingUser);
    }

    public static void saveRegisteredVersion(Context context) {
        int versionCode = getVersionCode(context);
        Logger.debug("RegistrationClient", "Setting registered version to " + versionCode);
        RegistrationPreferences.setRegisteredVersion(context, versionCode);
    }

    public static void setRegistrationState(Context context, RegistrationState registrationState) {
        RegistrationPreferences.setSdkState(context, registrationState);
    }

    /**
     * Sets the stopped flag as given and clears the initiated flag, leaving the stored
     * registration state unchanged.
     */
    public static void resetRegistration(Context context, boolean stopped) {
        RegistrationPreferences.setSdkStopped(context, stopped);
        RegistrationPreferences.setSdkInitiated(context, false);
    }

    public void setSenderId(Context context, String senderId) {
        RegistrationPreferences.setSenderId(context, senderId);
    }

    @Override
    public String getSenderId(Context context) {
        return RegistrationPreferences.getSenderId(context);
    }

    @Override
    public AppInfo getAppInfo(Context context) {
        // Builds a new snapshot on each call, with the token taken from MessagingManager; later
        // preference changes do not reach an already returned object.
        return new RegistrationInfo(RegistrationPreferences.getChannelId(context), RegistrationPreferences.getUserId(context),
                MessagingManager.getToken(context));
    }

    @Override
    public void start(final Context context, final SdkConfiguration configuration) {
        Logger.debug("RegistrationClient", "Started with configuration: " + configuration);
        // All start-up work runs on the supplied executor, so start returns before
        // preferences are updated.
        executor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("RegistrationClient", "SDK onStart");
                        saveConfiguration(context, configuration);

                        ManifestVerifier.verify(context, configuration.getMessagingService());

                        // Only UNREGISTERED is treated as a first open; any other state, null
                        // included, goes through handleAppOpened.
                        RegistrationState sdkState = RegistrationPreferences.getSdkState(context);

                        if (RegistrationState.UNREGISTERED.equals(sdkState)) {
                            // app is opened for the first time
                            handleFirstOpen(configuration, context);
                            RegistrationIntentService.addRegistrationTask(context, RegistrationIntentService.RegistrationType.SDK_REGISTRATION);
                            Logger.debug("RegistrationClient", "Sdk registration initiated");
                        } else {
                            handleAppOpened(configuration, context);
                        }

                        // Only a warning: registration proceeds even when no messaging service is
                        // configured.
                        if (!MessagingManager.hasMessagingService(context, configuration)) {
                            Logger.warn("RegistrationClient", "Delivery channel " + MessagingManager.getProviderName(context) + " is not enabled in mce.properties");
                        }

                        Logger.debug("RegistrationClient", "SDK onStart end");
                    }
                }
        );
    }

    @Override
    public String getAppKey(Context context) {
        return RegistrationPreferences.getAppKey(context);
    }

    @Override
    public RegistrationState getRegistrationState(Context context) {
        return RegistrationPreferences.getSdkState(context);
    }

    public String getDeviceToken(Context context) {
        return MessagingPreferences.getRegistrationId(context);
    }

    public void setAppKey(Context context, String appKey) {
        RegistrationPreferences.setAppKey(context, appKey);
    }

    public void setRegisteredSdkVersion(Context context, String sdkVersion) {
        RegistrationPreferences.setRegisteredSdkVersion(context, sdkVersion);
    }
}
