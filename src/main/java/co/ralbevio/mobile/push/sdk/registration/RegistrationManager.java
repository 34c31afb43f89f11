/*
 * Builds the JSON payloads for SDK registration, registration update and timezone update, sends
 * them with HttpClient, and records the server's answers in RegistrationPreferences and
 * SdkPreferences. register posts the full payload only when the stored state is UNREGISTERED. It
 * then stores the returned ids, marks the state REGISTERED and, on a first registration, starts
 * phone home, event and session services. updateRegistration PUTs a smaller id-based payload, and
 * may first phone home or fall back to register. updateTimezone PUTs only when the device timezone
 * differs from the saved one. Each operation returns an OperationResult and logs, rather than
 * throws, its JSON, URL and I/O errors.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.log.DateUtils;
import app.log.HttpClient;
import app.log.JsonUtils;
import app.log.Logger;
import app.mce.OperationResult;
import app.mce.RegistrationState;
import app.mce.SdkEventType;
import app.mce.SdkManager;
import app.messaging2.MessagingManager;
import app.messaging2.MessagingPreferences;
import app.sdk.support.SdkPreferences;
import app.events.EventsJob;
import app.session.SessionIdProvider;
import app.session.SessionService;
import app.sync.DeviceAttributes;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

class RegistrationManager {

    /**
     * @param context The Android context used to access shared preferences.
     * @return String Json representation of the data used to update the registration.
     * @throws JSONException
     */
    public static String buildRegistrationJson(Context context) throws JSONException {

        // Identifies an existing registration by the stored channel id, user id and app key, plus
        // the install id and push token fields. Unlike buildUpdatePayload it carries no timezone,
        // install date, invalidate flag or device attributes.
        JSONObject jRegInfo = new JSONObject();
        jRegInfo.put("channelId", RegistrationPreferences.getChannelId(context));
        jRegInfo.put("userId", RegistrationPreferences.getUserId(context));
        jRegInfo.put("appKey", RegistrationPreferences.getAppKey(context));
        jRegInfo.put("installId", RegistrationPreferences.getInstallId(context));
        addPushRegistrationFields(context, jRegInfo);
        return jRegInfo.toString();
    }

    /**
     * @param context used to derive all the data needed for the registration
     * @return the payload used for registration
     * @throws JSONException
     * @throws PackageManager.NameNotFoundException
     */
    public static String buildUpdatePayload(Context context) throws JSONException,
            PackageManager.NameNotFoundException {
        JSONObject jRegInfo = new JSONObject();
        // The timezone is read from the device default when the payload is built, so a
        // registration always reports the current zone.
        jRegInfo.put("timezoneId", TimeZone
                .getDefault().getID());

        jRegInfo.put("installId", RegistrationPreferences.getInstallId(context));
        // True if either the invalidate flag or the GDPR flag is set. register clears the GDPR
        // flag after a successful registration but leaves the invalidate flag unchanged.
        jRegInfo.put("invalidateExistingUser", RegistrationPreferences.isInvalidateExistingUser(context)
                || RegistrationPreferences.isGdpr(context));

        // installDate is the time the payload is built, not a stored first-install time, so each
        // retry sends a new date.
        jRegInfo.put("installDate", DateUtils.formatDate(new Date()));

        addPushRegistrationFields(context, jRegInfo);

        // Device attributes are appended last, as a JSON array under attributes.
        jRegInfo.put("attributes", JsonUtils.attributesToJsonArray(DeviceAttributes.getDeviceAttributes(context)));

        return jRegInfo.toString();
    }

    /**
     * The timezone update call will be performed only when device timezone has changed
     *
     * @param context used to derive all the data needed for the registration
     * @return the payload used for timezone update, null if device timezone id has not changed.
     * @throws JSONException
     */
    public static String buildTimezoneUpdatePayload(Context context) throws JSONException {
        String currentTimezoneId = java.util.TimeZone.getDefault().getID();
        String savedTimezoneId = SdkPreferences.getDeviceTimezone(context);

        // Stays null when the ids match, which updateTimezone treats as nothing to send.
        String timezone = null;

        // The new timezone is saved only once the server accepts it (updateTimezone), so a retry
        // after a failed PUT sends the change again.
        if (currentTimezoneId != null && !currentTimezoneId.equals(savedTimezoneId)) {
            // For example, a saved id of Europe/Paris and a current id of America/New_York give
            // {"timezoneId":"America/New_York"}. If both ids are Europe/Paris, the method returns
            // null.
            JSONObject jRegInfo = new JSONObject();
            jRegInfo.put("timezoneId", TimeZone.getDefault().getID());

            timezone = jRegInfo.toString();

        }
        return timezone;
    }


    /**
     * Parse the registration response and set userId and channelId in the RegistrationPreferences.
     *
     * @param httpResponse instanceof HttpResponse
     * @param context      used to derive all the data needed for the registration
     * @return channel Id
     * @throws JSONException
     */
    public static String parseRegistrationResponse(HttpClient.HttpResponse httpResponse, Context context)
            throws JSONException {
        String channelId = null;
        try {
            // A body that is not JSON, or that lacks userId or channelId, raises JSONException
            // here or in getString. That lands in the catch below and returns a null channel id,
            // which register treats as failure.
            String responseMsg = httpResponse.getServerResponse();
            JSONObject jsonObj = new JSONObject(responseMsg);

            String userId = jsonObj.getString("userId");
            if (userId != null) {
                Logger.debug("RegistrationManager", "Found user id in response: " + userId);
                String currUserId = RegistrationPreferences.getUserId(context);
                // The user id is written only when it differs from the stored one. The channel id
                // is only returned; register saves it under the state lock.
                if (!userId.equals(currUserId)) {
                    Logger.debug("RegistrationManager", "Replacing current user id: " + currUserId);
                    RegistrationPreferences.setUserId(context, userId);
                }
            } else {
                Logger.debug("RegistrationManager", "No user id was found in response");
            }
            // The user id is stored before the channel id is read. A response with userId but no
            // channelId therefore leaves the new user id saved, even though register then reports
            // failure.
            channelId = jsonObj.getString("channelId");
            Logger.debug("RegistrationManager", "Found channel id in response: " + channelId);
        } catch (JSONException e) {
            Logger.error("RegistrationManagerJSON Exception in reg response: HttpCode:" + httpResponse.getCode() +
                    " ,HttpResponseMsg: " + httpResponse.getResponseMessage(), e.getMessage());
        }
        return channelId;
    }

    public static void saveRegisteredSdkVersion(Context context) {
        // Stores the running SDK's version string. register records its version through
        // RegistrationClient.saveRegisteredVersion, not through this method.
        RegistrationPreferences.setRegisteredSdkVersion(context, SdkManager.getVersion());
    }

    private static boolean isInvalidAppKeyResponse(HttpClient.HttpResponse httpResponse) {
        // Matches only a 400 whose body contains the literal text Invalid Application Key. A 400
        // with any other body is an ordinary failure.
        return httpResponse.getCode() == HttpURLConnection.HTTP_BAD_REQUEST &&
                httpResponse.getServerResponse().indexOf("Invalid Application Key") >= 0;
    }

    public static OperationResult register(Context context) {

        // The state check runs under the RegistrationState class lock, the same lock taken when
        // REGISTERED is written below. Only UNREGISTERED goes on. REGISTERED, UPDATING or a
        // never-set null state return success without a request.
        synchronized (RegistrationState.class) {
            RegistrationState sdkState = RegistrationPreferences.getSdkState(context);
            if (!RegistrationState.UNREGISTERED.equals(sdkState)) {
                Logger.debug("RegistrationManager", "Sdk is not in unregistered state. Aborting registration");
                return new OperationResult(true, null, null);
            }
        }
        Logger.info("RegistrationManager", "Attempt to register sdk.");
        try {
            // Read before the request so that a first registration (no channel id, or an empty
            // one) can be told apart once the response has overwritten it.
            String oldChannelId = RegistrationPreferences.getChannelId(context);
            String payload = buildUpdatePayload(context);

            String regUrl = RegistrationPreferences.urls.getRegistrationUrl(context);
            // The POST goes to the registration URL for the stored app key. Any code other than
            // 200 is logged and, apart from an invalid app key, falls through to the generic
            // failure.
            HttpClient.HttpResponse httpResponse = HttpClient.post(regUrl, payload);

            if (httpResponse.getCode() == HttpURLConnection.HTTP_OK) {
                String channelId = parseRegistrationResponse(httpResponse, context);
                // A 200 without a usable channel id fails with the response attached. The state
                // stays UNREGISTERED, so a later register call will send the request again.
                if (channelId == null) {
                    return new OperationResult(false, httpResponse, null);
                }
                synchronized (RegistrationState.class) {
                    // Channel id and REGISTERED are written together under the lock. A register
                    // call that checks the state after this sees REGISTERED and stops.
                    RegistrationPreferences.setChannelId(context, channelId);
                    RegistrationPreferences.setSdkState(context, RegistrationState.REGISTERED);
                }
                MessagingManager.broadcastFeedback(context, SdkEventType.SDK_REGISTERED, null, null);
                // Clearing the GDPR flag means later update payloads send invalidateExistingUser
                // only if the separate invalidate flag is set.
                RegistrationPreferences.setGdpr(context, false);
                RegistrationClient.saveRegisteredVersion(context);
                Logger.profile("registrationData", payload);

                // Follow-up services start only on a first registration. A phone home interval of
                // 0 runs phone home at once; any other value hands PhoneHomeReceiver to
                // SessionService instead. The events job starts in both cases. The session id
                // service starts only when both session tracking and the session service are
                // enabled.
                if (oldChannelId == null || oldChannelId.length() == 0) {
                    Logger.debug("RegistrationManager", "sdk registered successfully");
                    Logger.logEvent(Logger.LogEvent.SDK_REG, "success", payload);
                    long phoneHomeFrequence = SdkPreferences.getPhoneHomeInterval(context);
                    Logger.debug("RegistrationManager", "Phone home frequency on registration: " + phoneHomeFrequence);
                    if (phoneHomeFrequence == 0) {
                        Logger.debug(
                                "RegistrationManager",
                                "Running phone home after registration");
                        PhoneHomeManager.phoneHomeOnStartup(context);
                    } else {
                        SessionService.start(context, PhoneHomeReceiver.create(), null, false);
                    }
                    SessionService.start(context, EventsJob.getJob(), null, true);
                    if (SdkPreferences.isSessionTrackingEnabled(context) && SdkPreferences
                            .isSessionServiceEnabled(context)) {
                        Logger.debug("RegistrationManager", "Enabling session tracking service");
                        SessionService.start(context, SessionIdProvider.getInstance(), null, true);
                        SdkPreferences.setSessionServiceActivated(context, true);
                    } else {
                        Logger.debug("RegistrationManager", "No session tracking service");
                    }

                }

                // OS and SDK versions are recorded on every successful registration, first or not.
                RegistrationPreferences.setLastUpdatedOsVersion(context, Build.VERSION.SDK_INT);
                RegistrationPreferences.setLastUpdatedSdkVersion(context, SdkManager.getVersion());
                // Delivery channel work is queued, not run here. With no registration id, a full
                // delivery channel registration is queued; with one, an update is queued. The
                // check and the enqueue sit under MessagingManager.lock, so code holding the same
                // lock cannot change the id between them.
                if (MessagingPreferences.isDeliveryChannelEnabled(context)) {
                    // if no registration id was obtained then initiate the building of one
                    synchronized (MessagingManager.lock) {
                        if (!MessagingManager.hasRegistrationId(context)) {
                            Logger.debug("RegistrationManager", "Delivery channel is enabled on registration - " +
                                    "initializing delivery channel registration");
                            RegistrationIntentService.addRegistrationTask(context, RegistrationIntentService.RegistrationType.DELIVERY_CHANNEL_REGISTRATION);
                        } else {
                            Logger.debug("RegistrationManager", "Delivery channel is enabled on registration and token is " +
                                    "already obtained - updating delivery channel registration");
                            RegistrationIntentService.addRegistrationTask(context, RegistrationIntentService.RegistrationType.DELIVERY_CHANNEL_REGISTRATION_UPDATE);
                        }
                    }
                }

                // Success carries the response so callers can read its details.
                return new OperationResult(true, httpResponse, null);
            } else {
                Logger.error("RegistrationManager", "Error Registering the sdk: " + httpResponse.toString());
                Logger.error("RegistrationManager", "HTTP CODE=" + httpResponse.getCode() + " ,HTTP Response= " + httpResponse.getResponseMessage());
                // An invalid app key is reported as success, so callers see the attempt as
                // finished. Nothing is stored, and the state stays UNREGISTERED.
                if (isInvalidAppKeyResponse(httpResponse)) {
                    Logger.debug("RegistrationManager", "Invalid Application Key found returning true");
                    return new OperationResult(true, httpResponse, null);
                }
            }
        } catch (JSONException e) {
            Logger.error("RegistrationManager", "Error while registering the sdk", e);
        } catch (MalformedURLException e) {
            Logger.error("RegistrationManager", "Error while registering the sdk. Malformed registration URL.", e);
        } catch (IOException e) {
            Logger.error("RegistrationManager", "Error while registering the sdk", e);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("RegistrationManager", "Error while registering the sdk", e);
        }
        // Other HTTP codes and every caught exception end here, with no response attached.
        return new OperationResult(false, null, null);
    }

    /**
     * Adds the registration id information to the json payload
     *
     * @param context
     * @param jRegInfo
     * @throws JSONException
     */
    private static void addPushRegistrationFields(Context context, JSONObject jRegInfo)
            throws JSONException {

        // The current token takes priority. Token abc gives registrationId abc with isPushEnabled
        // true. With no token but old id xyz, the result is registrationId xyz with isPushEnabled
        // false. With neither, only isPushEnabled false is written. Empty strings count as absent.
        String newRegId = MessagingManager.getToken(context);
        String oldRegId = MessagingPreferences.getOldRegistrationId(context);
        Logger.debug("RegistrationManager", "Registration ID on update: " +
                newRegId + " (old: " + oldRegId);
        if (newRegId != null && newRegId.length() > 0) {
            jRegInfo.put("registrationId", newRegId);
            jRegInfo.put("isPushEnabled", true);
        } else if (oldRegId != null && oldRegId.length() > 0) {
            jRegInfo.put("registrationId", oldRegId);
            jRegInfo.put("isPushEnabled", false);
        } else {
            jRegInfo.put("isPushEnabled", false);
        }
    }

    public static OperationResult updateRegistration(Context context, String appKey) {
        Logger.info("RegistrationManager", "Attempt to update sdk registration.");
        try {
            // A null old app key means no app key change is pending, and only then must a
            // registration id exist before updating. If one is missing, phone home is forced and
            // the id is read again. If it is still empty, the method falls back to register, which
            // does nothing unless the state is UNREGISTERED.
            String oldAppKey = RegistrationPreferences.getOldAppKey(context);
            if (oldAppKey == null) {
                String registrationId = MessagingPreferences.getRegistrationId(context);
                if (registrationId.length() == 0) {
                    Logger.debug("RegistrationManager", "No registration if found before update. Phoning home first");
                    PhoneHomeManager.phoneHomeWithForce(context, true);
                }
                registrationId = MessagingPreferences.getRegistrationId(context);
                if (registrationId.length() == 0) {
                    Logger.debug("RegistrationManager", "Phone home did not provide token. Registering sdk");

                    return register(context);
                }
            }

            // When an old app key is present, the checks above are skipped and the PUT goes
            // straight to the URL for the given key.
            String payload = buildRegistrationJson(context);

            // A null appKey makes the URL use the stored app key.
            String regUrl = RegistrationPreferences.urls.getRegistrationUrlForKey(context, appKey);

            HttpClient.HttpResponse httpResponse = HttpClient.request(regUrl, "PUT", payload);
            // Only 204 No Content counts as success. Any other code returns failure with the
            // response attached and changes no stored state.
            if (httpResponse.getCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                Logger.info("RegistrationManager", "Registration updated successfully");
                Logger.profile("updatedRegistrationData", payload);

                if (MessagingPreferences.isDeliveryChannelEnabled(context)) {
                    // The server-side delivery channel flag is set on every successful update
                    // while the delivery channel is enabled. Unlike register, further work is
                    // queued here only when no registration id exists.
                    MessagingPreferences.setServerDeliveryChannelRegistered(context, true);
                    // if no registration id was obtained then initiate the building of one
                    synchronized (MessagingManager.lock) {
                        if (!MessagingManager.hasRegistrationId(context)) {
                            Logger.debug("RegistrationManager", "Delivery channel is enabled and no previous registration was detected" +
                                    " on registration update - initializing delivery channel registration");
                            RegistrationIntentService.addRegistrationTask(context, RegistrationIntentService.RegistrationType.DELIVERY_CHANNEL_REGISTRATION);
                        }
                    }
                }

                String storedAppKey = RegistrationPreferences.getAppKey(context);
                Logger.debug("RegistrationManager", "After update comparing appkeys. url: " + appKey + ", payload: " + storedAppKey);
                // An app key that differs from the stored one means the app key changed. The old
                // key is cleared, the state returns to REGISTERED and a change event is sent
                // instead of an update event.
                if (appKey != null && !appKey.equals(storedAppKey)) {
                    Logger.debug("RegistrationManager", "Clearing old appkey");
                    RegistrationPreferences.setOldAppKey(context, null);
                    RegistrationPreferences.setSdkState(context, RegistrationState.REGISTERED);
                    MessagingManager.broadcastFeedback(context, SdkEventType.SDK_REGISTRATION_CHANGED, null, null);
                } else {
                    MessagingManager.broadcastFeedback(context, SdkEventType.SDK_REGISTRATION_UPDATED, null, null);
                }
                return new OperationResult(true, httpResponse, null);
            }
            return new OperationResult(false, httpResponse, null);

        } catch (JSONException e) {
            Logger.error("RegistrationManager", "Error while updating sdk registration", e);
        } catch (MalformedURLException e) {
            Logger.error("RegistrationManager", "Error while updating sdk registration. Malformed registration URL.", e);
        } catch (IOException e) {
            Logger.error("RegistrationManager", "Error while updating sdk registration", e);
        }
        return new OperationResult(false, null,
                null);
    }

    public static OperationResult updateTimezone(Context context) {
        Logger.info("RegistrationManager", "Attempt to update sdk registered timezone.");
        try {
            // A null payload means the timezone is unchanged, and success is returned with no
            // request and no response.
            String payload = buildTimezoneUpdatePayload(context);
            if (payload != null) {
                HttpClient.HttpResponse httpResponse = HttpClient.request(
                        RegistrationPreferences.urls.getTimezoneUrl(context), "PUT",
                        payload);
                // Only 202 Accepted counts as success. The saved id is then parsed back from the
                // payload, so it matches exactly what the server accepted even if the device zone
                // changed in the meantime.
                if (httpResponse.getCode() == HttpURLConnection.HTTP_ACCEPTED) {
                    String timezoneId = new JSONObject(payload).getString("timezoneId");
                    SdkPreferences.setDeviceTimezone(context, timezoneId);
                    Logger.debug("RegistrationManager", "Setting device timezone id to " + timezoneId);
                    return new OperationResult(true, httpResponse,
                            null);
                } else {
                    return new OperationResult(false, httpResponse,
                            null);
                }
            } else {
                //timezone has not changed
                return new OperationResult(true, null,
                        null);
            }
        } catch (JSONException e) {
            Logger.error("RegistrationManager", "Error while updating sdk registered timezone", e);
        } catch (MalformedURLException e) {
            Logger.error("RegistrationManager", "Error while updating sdk registered timezone. Malformed registration URL.", e);
        } catch (IOException e) {
            Logger.error("RegistrationManager", "Error while updating sdk registered timezone", e);
        }
        // Reached only from the caught exceptions. The saved timezone is left as it was, so the
        // next call sends the change again.
        return new OperationResult(false, null,
                null);
    }
}
