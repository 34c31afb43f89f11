/*
 * Asks the server for its view of this device's registration and brings local SDK state in line
 * with it. phoneHomeOnStartup triggers one call on a background thread when a channel id exists
 * and the stored interval is 0. phoneHomeWithForce sends a GET to the admin URL and parses the
 * JSON body. It then, in order, updates the phone-home interval, fills a missing device token,
 * reacts to channel, user and registration states by restarting or stopping the SDK, and finally
 * adopts the server's user and channel ids. restartSdk and stopSdk reach SdkManager methods by
 * reflection.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;

import app.log.HttpClient;
import app.log.Logger;
import app.mce.RegistrationState;
import app.mce.SdkEventType;
import app.mce.SdkManager;
import app.messaging2.MessagingManager;
import app.messaging2.MessagingPreferences;
import app.sdk.support.PreferenceHelper;
import app.sdk.support.SdkPreferences;

import app.session.SessionService;

import inbox.InboxManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneHomeManager {

    /**
     * A null channel id means no registration has completed, so nothing is sent; phoneHome
     * performs a blocking HTTP request, so it runs on a new thread and this method returns at
     * once.
     */
    public static void phoneHomeOnStartup(final Context context) {
        String channelId = RegistrationPreferences.getChannelId(context);
        Logger.debug("PhoneHomeManager", "Phone home on startup - channel id: " + channelId);
        if (channelId != null) {
            final long frequency = SdkPreferences.getPhoneHomeInterval(context);
            Logger.debug("PhoneHomeManager", "Phone home frequency on startup: " + frequency);
            // With interval 0, phoneHomeWithForce starts no repeating job, so app start-up is the
            // only trigger; with a positive interval the scheduled job does the work and nothing
            // is sent here.
            if (frequency == 0) {
                new Thread() {
                    @Override
                    public void run() {
                        Logger.debug("PhoneHomeManager", "Activating phone home on app startup");
                        PhoneHomeManager.phoneHome(context);
                    }
                }.start();
            } else {
                Logger.debug("PhoneHomeManager", "Phone home frequency: " + frequency);
            }
        } else {
            Logger.debug("PhoneHomeManager", "SDK not registered yet. No phone home");
        }
    }

    public static boolean phoneHome(Context context) {
        return phoneHomeWithForce(context, false);
    }

    /**
     * isForced only bypasses the UPDATING guard. A non-200 status, JSON parse failure or I/O error
     * is logged and yields false; true comes only from the early returns below or after the ids
     * are processed.
     */
    public static boolean phoneHomeWithForce(Context context, boolean isForced) {
        Logger.info("PhoneHomeManager", "Attempt to phone home.");
        if (!isForced && RegistrationState.UPDATING.equals(RegistrationPreferences.getSdkState(context))) {
            Logger.debug("PhoneHomeManager", "SDK appkey is being updated. Aborting phone home");
            return false;
        }
        
        // Read before the request so a server-sent interval can be compared with what is stored.
        long currentFrequency = SdkPreferences.getPhoneHomeInterval(context);

        try {
            HttpClient.HttpResponse response = HttpClient.get(RegistrationPreferences.urls.getAdminUrl(context));
            if (response.getCode() == HttpURLConnection.HTTP_OK) {
                JSONObject jsonObject = new JSONObject(response.getServerResponse());

                // A missing phoneHomeFrequencyHours counts as 0, which stops periodic phone home
                // below; optString gives an empty string for absent keys, so the state comparisons
                // below just fail to match.
                long frequency = jsonObject.optLong("phoneHomeFrequencyHours", 0);
                String registrationState = jsonObject.optString("registrationState");
                String serverDeviceToken = jsonObject.optString("deviceToken");
                String userState = jsonObject.optString("userState");
                String channelState = jsonObject.optString("channelState");

                String deviceToken = MessagingPreferences.getRegistrationId(context);

                boolean registered = MessagingPreferences.isServerDeliveryChannelRegistered(context);

                Logger.debug("PhoneHomeManager", "Server registration state: " + registrationState);
                Logger.debug("PhoneHomeManager", "Server device token: " + serverDeviceToken);
                Logger.debug("PhoneHomeManager", "Server user state: " + userState);
                Logger.debug("PhoneHomeManager", "Sdk device token: " + deviceToken);
                Logger.debug("PhoneHomeManager", "SDK token was registered: " + registered);


                // When the server changes the interval, for example from 24 to 12, the new value
                // is stored and the PhoneHomeReceiver job is stopped, then started again with the
                // new period if the value is non-zero; a new value of 0 leaves it stopped.
                if (frequency != currentFrequency) {
                    SdkPreferences.setPhoneHomeInterval(context, frequency);
                    SessionService.stop(context, PhoneHomeReceiver.create());
                    if (frequency != 0) {
                        SessionService.start(context, PhoneHomeReceiver.create(), null, false);
                    }
                }

                // An empty local token is filled from the server value, but deviceToken keeps the
                // old empty string for the checks below.
                if (deviceToken.length() == 0 && serverDeviceToken != null) {
                    Logger.debug("PhoneHomeManager", "Updating device token from " + deviceToken + " to " + serverDeviceToken );
                    MessagingPreferences.setRegistrationId(context, serverDeviceToken);
                }

                // The checks run in a fixed order: an unknown channel wins over a deleted user,
                // which wins over an unregistered device, and each of these that acts returns
                // before the id handling.
                if ("unknown".equals(channelState)) {
                    Logger.debug("PhoneHomeManager", "Channel state is unknown...");
                    restartSdk(context);
                    return true;
                } else if ("deleted".equals(userState)) {
                    Logger.debug("PhoneHomeManager", "User is deleted...");
                    RegistrationPreferences.setGdpr(context, true);
                    if (RegistrationPreferences.isAutoReinitialize(context)) {
                        restartSdk(context);
                    } else {
                        stopSdk(context);
                        RegistrationPreferences.setSdkStopped(context, true);
                    }

                    return true;
                } else if ("unregistered".equals(registrationState)) {
                    // Restarts only when the SDK still holds a token; with an empty local token
                    // the flow falls through to the id handling.
                    if (deviceToken.length() > 0) {
                        Logger.debug("PhoneHomeManager", "Device is unregistered on server and registered in SDK data. Restarting SDK...");
                        restartSdk(context);
                        return true;
                    }
                } else {
                    // Only when the delivery channel was registered with the server: the server
                    // token is recorded, and if it differs from the local one a
                    // DELIVERY_CHANNEL_REGISTRATION_UPDATE task is queued.
                    if (registered) {
                        MessagingPreferences.setServerRegistrationId(context, serverDeviceToken);
                        if (!deviceToken.equals(serverDeviceToken)) {
                            Logger.debug("PhoneHomeManager", "Unmatched registration token. SDK: " + deviceToken + ", server: " + serverDeviceToken);
                            Logger.debug("PhoneHomeManager", "Updating delivery channel registration...");
                            RegistrationIntentService.addRegistrationTask(context, RegistrationIntentService.RegistrationType.DELIVERY_CHANNEL_REGISTRATION_UPDATE);
                        }
                    }
                }

                // getString throws JSONException when userId is absent, which is caught below, so
                // the call returns false.
                String userId = jsonObject.getString("userId");
                if (userId != null) {
                    Logger.debug("PhoneHomeManager", "Found user id in response: " + userId);
                    String currentUserId = RegistrationPreferences.getUserId(context);
                    boolean dataReplaced = false;
                    // Changed ids are written straight away, and dataReplaced records whether the
                    // user id or the channel id differed.
                    if (!userId.equals(currentUserId)) {
                        Logger.debug("PhoneHomeManager", "Replacing current user id: " + currentUserId);
                        RegistrationPreferences.setUserId(context, userId);
                        dataReplaced = true;
                    }
                    String channelId = jsonObject.getString("channelId");
                    Logger.debug("PhoneHomeManager", "Found channel id in response: " + channelId);
                    if (channelId != null) {
                        String currentChannelId = RegistrationPreferences.getChannelId(context);
                        if (!channelId.equals(currentChannelId)) {
                            Logger.debug("PhoneHomeManager", "Replacing current channel id: " + currentChannelId);
                            RegistrationPreferences.setChannelId(context, channelId);
                            dataReplaced = true;
                        }

                        // Only a change broadcasts SDK_REGISTRATION_CHANGED, sets
                        // MCE_CAN_SYNC_OVERRIDE and refreshes the inbox; unchanged ids still
                        // return true.
                        if (dataReplaced) {
                            MessagingManager.broadcastFeedback(context, SdkEventType.SDK_REGISTRATION_CHANGED, null, null);
                            PreferenceHelper.putBoolean(context, "MCE_CAN_SYNC_OVERRIDE", true);
                            InboxManager.refreshInbox(context, null);
                        }

                        return true;
                    } else {
                        Logger.debug("PhoneHomeManager", "No channel id was found in response");
                    }
                } else {
                    Logger.debug("PhoneHomeManager", "No user id was found in response");
                }
            } else {
                Logger.error("PhoneHomeManager", "Error phoning home: " +response.toString());
                Logger.error("PhoneHomeManager", "HTTP CODE=" + response.getCode() + " ,HTTP Response= " + response.getResponseMessage());
            }

        } catch (JSONException je) {
            Logger.error("PhoneHomeManager", "Error while phoning home", je);
        } catch (MalformedURLException mue) {
            Logger.error("PhoneHomeManager", "Error while phoning home. Malformed registration URL.", mue);
        } catch (IOException e) {
            Logger.error("PhoneHomeManager", "Error while phoning home", e);
        }

        return false;
    }

    // Invokes the SDK manager's non-public restart method reflectively
    protected static void restartSdk(Context context) {
        // Any failure, such as a missing method or an exception thrown inside restart, is logged
        // and swallowed, so callers cannot tell whether the restart happened.
        try {
            Method restartMethod = SdkManager.class.getDeclaredMethod("restart", new Class[]{Context.class});
            restartMethod.setAccessible(true);
            // A null target means restart is called as a static method.
            restartMethod.invoke(null, context);
        } catch (Exception e) {
            Logger.error("PhoneHomeManager", "Failed to restart sdk", e);
        }
    }

    // Invokes the SDK manager's non-public stop method reflectively
    protected static void stopSdk(Context context) {
        try {
            // Passes true for the Boolean parameter of shutdown; failures are logged and
            // swallowed, as in restartSdk.
            Method stopMethod = SdkManager.class.getDeclaredMethod("shutdown", new Class[]{Context.class, Boolean.TYPE});
            stopMethod.setAccessible(true);
            stopMethod.invoke(null, context, true);
        } catch (Exception e) {
            Logger.error("PhoneHomeManager", "Failed to stop sdk", e);
        }
    }
}
