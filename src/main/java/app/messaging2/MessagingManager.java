/*
 * Routes push-messaging events through one static provider chosen from a registry keyed by
 * messaging service, where fcm and gcm are built in and a custom one can be added. initialize
 * checks and stores the app key and sender id, then selects and configures the provider. Incoming
 * messages refresh location and notification state, then broadcast feedback and may show a default
 * notification. reportToken compares a new token with the stored registration id under a lock,
 * stores it, broadcasts, and may queue a registration update. registerCustomProvider must run
 * before selectProvider for the custom entry to be found.
 */
package app.messaging2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.notification.NotificationsUtility;
import co.ralbevio.mobile.push.sdk.registration.RegistrationIntentService;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClient;

import app.fcm.FcmProvider;
import app.gcm.GcmProvider;
import app.geofence.LocationManager;
import app.geofence.LocationPreferences;
import app.log.Logger;
import app.mce.RegistrationState;
import app.mce.SdkConfiguration;
import app.mce.SdkEventType;
import app.mce.SdkManager;
import app.mce.SdkModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/** Routes messaging service tokens and messages through the selected messaging provider. */
public class MessagingManager {

  /**
   * Public so other code can hold the same monitor; reportToken uses it so that reading, comparing
   * and writing the stored registration id happen as one step.
   */
  public static final Object lock = new Object();

  private static final String LOGTAG = "MessagingManager";

  /**
   * Filled with fcm and gcm when the class loads; registerCustomProvider adds or replaces the
   * custom entry.
   */
  private static final Map<SdkConfiguration.MessagingService, SdkModule> providers = new HashMap<>();

  static {
    providers.put(SdkConfiguration.MessagingService.fcm, new FcmProvider());
    providers.put(SdkConfiguration.MessagingService.gcm, new GcmProvider());
  }

  /**
   * Starts as a no-op provider, so getProviderName returns null and isEnabled returns false until
   * selectProvider has run.
   */
  private static SdkModule provider = new NoOpProvider();

  public static String getProviderName(Context context) {
    return provider.getName();
  }

  public static void onMessageReceived(Context context, Intent messageIntent) {
    // Runs before the notification check, so location tasks are verified even when notifications
    // are disabled.
    if (LocationPreferences.isLocationsEnabled(context)) {
      LocationManager.verifyLocationTasks(context, true);
    }
    NotificationsUtility.updateNotificationState(context);
    Logger.info(LOGTAG, "Message received from messaging service servers", "MsgSvc");
    if (SdkManager.getNotificationManager().isNotifEnabled(context)) {
      Logger.info(LOGTAG, "Message from messaging service servers is processed", "MsgSvc");
      Bundle data = messageIntent.getExtras();
      // Listeners get MESSAGE_RECEIVED whenever notifications are enabled, even if the default
      // notification is turned off.
      broadcastFeedback(context, SdkEventType.MESSAGE_RECEIVED, data, null);
      if (SdkManager.getNotificationManager().isSdkDefaultNotifEnabled(context)) {
        Logger.debug(LOGTAG, "Showing notification", "MsgSvc");
        try {
          NotificationsUtility.showNotificationFromBundle(context, data);
        } catch (JSONException e) {
          Logger.error(LOGTAG, "Failed to parse notification payload.", e, "MsgSvc");
          broadcastIntentFeedback(
              context, SdkEventType.ILLEGAL_MESSAGE_RECEIVED.toString(), messageIntent);
        }
      } else {
        Logger.debug(LOGTAG, "Message received from messaging service servers. Default notification is disabled", "MsgSvc");
      }
    } else {
      Logger.info(LOGTAG, "Message received from messaging service servers. Notifications are disabled.", "MsgSvc");
    }
  }

  /**
   * The broadcast is limited to this app's package. Extras are added only when non-null, but the
   * error id extra is always set, even to null.
   */
  public static void broadcastFeedback(
      Context context, SdkEventType feedback, Bundle extras, String errorId) {
    Intent broadcastFeedbackIntent = new Intent();
    broadcastFeedbackIntent.setPackage(context.getPackageName());
    broadcastFeedbackIntent.setAction("co.ralbevio.mobile.push.sdk.NOTIFIER");
    broadcastFeedbackIntent.putExtra("FEEDBACK_KEY", feedback.toString());
    if (extras != null) {
      broadcastFeedbackIntent.putExtra("co.ralbevio.mobile.push.sdk.BUNDLE_EXTRAS", extras);
    }
    broadcastFeedbackIntent.putExtra("co.ralbevio.mobile.push.sdk.ERROR_ID_EXTRA", errorId);
    context.sendBroadcast(broadcastFeedbackIntent);
  }

  public static void broadcastIntentFeedback(Context context, String feedbackInfo, Intent intent) {
    Intent broadcastFeedbackIntent = new Intent();
    broadcastFeedbackIntent.setPackage(context.getPackageName());
    broadcastFeedbackIntent.setAction("co.ralbevio.mobile.push.sdk.NOTIFIER");
    broadcastFeedbackIntent.putExtra("FEEDBACK_KEY", feedbackInfo);
    broadcastFeedbackIntent.putExtra("co.ralbevio.mobile.push.sdk.INTENT_ACTION", intent.getAction());
    broadcastFeedbackIntent.putExtra("co.ralbevio.mobile.push.sdk.INTENT_PACKAGE", intent.getPackage());
    broadcastFeedbackIntent.putExtra("co.ralbevio.mobile.push.sdk.BUNDLE_EXTRAS", intent.getExtras());
    context.sendBroadcast(broadcastFeedbackIntent);
  }


  /**
   * Null-safe inequality: (null, null) gives false, (null, "x") gives true, and ("a", "a") gives
   * false.
   */
  private static boolean isDifferent(String value, String current) {
    if (value == null) {
      if (current == null) {
        return false;
      } else {
        return true;
      }
    } else {
      return !value.equals(current);
    }
  }

  public static String getAppKey(Context context, SdkConfiguration cfg) {
    return cfg.getAppKey();
  }

  public static SdkModule getProvider(Context context) {
    return provider;
  }

  /**
   * Returns null when RegistrationClient.getChannelId gives null, and an empty string when the
   * delivery channel is disabled, so callers must tell null apart from "".
   */
  public static String getToken(Context context) {
    if (RegistrationClient.getChannelId(context) == null) return null;
    else if (MessagingPreferences.isDeliveryChannelEnabled(context))
      return ((RegistrationClient) SdkManager.getRegistrationHandler()).getDeviceToken(context);
    else return "";
  }

  /**
   * Returns true and stores the configured id whenever it differs from the stored one. Stored "1"
   * and configured null gives true and stores null; both null gives false and writes nothing.
   */
  public static boolean updateSenderId(SdkConfiguration cfg, Context context) {
    RegistrationClient registrationClient =
        (RegistrationClient) SdkManager.getRegistrationHandler();
    String current = registrationClient.getSenderId(context);
    String newSenderId = cfg.getSenderId();
    boolean senderIdChanged = false;
    Logger.debug(
        LOGTAG, "Comparing senderIds: current: " + current + ", new: " + newSenderId, "MsgSvc", "MsgSvc", "MsgSvc");

    if (current != null) {
      if (!current.equals(newSenderId)) {
        registrationClient.setSenderId(context, newSenderId);
        senderIdChanged = true;
        Logger.debug(LOGTAG, "Sender id update was detected");
      }
    } else {
      if (newSenderId != null) {
        registrationClient.setSenderId(context, newSenderId);
        senderIdChanged = true;
        Logger.debug(LOGTAG, "Sender id update was detected");
      }
    }

    return senderIdChanged;
  }

  /**
   * An unset id reads as the default empty string, so this returns false before any token is
   * stored.
   */
  public static boolean hasRegistrationId(Context context) {
    return MessagingPreferences.getRegistrationId(context).length() > 0;
  }

  /**
   * Throws before writing anything when the app key is null, so a failed call leaves the stored
   * registration properties unchanged.
   */
  public static void initialize(Context context, SdkConfiguration config) {
    RegistrationClient registrationClient =
        (RegistrationClient) SdkManager.getRegistrationHandler();
    if (config.getAppKey() == null) {
      Logger.error(LOGTAG, "FCM app key is not available", "MsgSvc");
      throw new IllegalArgumentException("Init Process: Couldn't determine FCM AppKey. Verify that you have a correct MceConfig.json");
    }

    registrationClient.setRegisteredSdkVersion(context, SdkManager.getVersion());

    int sdkVersion = Build.VERSION.SDK_INT;
    // Below API level 8 the app key and sender id are not stored, but a provider is still selected
    // and configured.
    if (sdkVersion >= Build.VERSION_CODES.FROYO) {
      registrationClient.setAppKey(context, config.getAppKey());

      registrationClient.setSenderId(context, config.getSenderId());
      Logger.debug(LOGTAG, "Initialized FCM properties", "MsgSvc");
    } else {
      Logger.warn(LOGTAG, "Android version" + sdkVersion +" is not supported.", "MsgSvc");
    }
    selectProvider(context, config.getMessagingService());
    // selectProvider assigns a provider on both branches, so configure always runs here.
    if(provider != null)
      provider.configure(context, config);
  }

  /**
   * False when no provider was selected or when the configured service had no registry entry.
   */
  public static boolean hasMessagingService(Context context, SdkConfiguration cfg) {
    if (provider == null) {
      return cfg.getMessagingService() != null;
    }
    return !(provider instanceof NoOpProvider || provider instanceof MissingServiceProvider);
  }

  /**
   * With MissingServiceProvider this logs an error on every call.
   */
  public static boolean isEnabled(Context context) {
    return provider.isAvailable(context);
  }

  /**
   * Has no effect on the current provider until selectProvider is called again with the custom
   * service.
   */
  public static void registerCustomProvider(SdkModule customProvider) {
    providers.put(SdkConfiguration.MessagingService.custom, customProvider);
  }

  /**
   * Returns without touching storage when the SDK state is null, UNREGISTERED or STOPPED.
   */
  public static void reportToken(Context context, String token) {
    RegistrationState sdkState = SdkManager.getRegistrationHandler().getRegistrationState(context);
    if (sdkState == null
        || RegistrationState.UNREGISTERED.equals(sdkState)
        || RegistrationState.STOPPED.equals(sdkState)) {
      Logger.debug(LOGTAG, "Sdk state is " + sdkState + ". Aborting report token");
      return;
    }


    synchronized (lock) {
      String currentToken = MessagingPreferences.getRegistrationId(context);
      Logger.debug(
          LOGTAG,
          "Token reported: " + token + ". Current token is " + currentToken,
          "MsgSvc");
      if (isDifferent(token, currentToken)) {
        MessagingPreferences.setRegistrationId(context, token);
        // The delivery channel is enabled exactly when the stored id is non-empty after the write.
        MessagingPreferences.setDeliveryChannelEnabled(
            context,
            MessagingManager.hasRegistrationId(context));

        Logger.debug(
            LOGTAG, "Broadcasting messaging service token: " + token, "MsgSvc", "BrdCst", "SdReg");
        broadcastFeedback(context, SdkEventType.DELIVERY_CHANNEL_REGISTERED, null, null);

        // While an old app key is present, the token is stored and broadcast, but no registration
        // update is queued.
        String appKey = RegistrationClient.getOldAppKey(context);
        if (appKey != null) {
          Logger.debug(
              LOGTAG,
              "Switching appkeys, ignoring messaging service registration update.",
              "MsgSvc");
          return;
        }

        // An update is queued only when a channel id already exists; otherwise the token is simply
        // stored.
        if (SdkManager.getRegistrationHandler().getAppInfo(context).getChannelId() != null) {
          Logger.debug(
              LOGTAG,
              "Token update detected after registration - updating registration",
              "MsgSvc",
              "SdReg");
          RegistrationIntentService.addRegistrationTask(
              context, RegistrationIntentService.RegistrationType.SDK_REGISTRATION_UPDATE);
        }
      }
    }
  }

  /**
   * A null or unregistered service falls back to MissingServiceProvider, which logs an error on
   * each later call.
   */
  public static void selectProvider(Context context, SdkConfiguration.MessagingService messagingService) {
    if(providers.containsKey(messagingService)) {
      provider = providers.get(messagingService);
    }else{
      provider = new MissingServiceProvider();
    }
  }

  /**
   * Silent default before any selection: it reports unavailable and has no name.
   */
  private static class NoOpProvider implements SdkModule {
    @Override
    public boolean isAvailable(Context context) {
      return false;
    }

    @Override
    public void configure(Context context, SdkConfiguration configuration) {
    }

    @Override
    public String getName() {
      return null;
    }
  }

  /**
   * Used when the configured service has no registry entry; each method logs an error.
   */
  private static class MissingServiceProvider implements SdkModule {

    @Override
    public boolean isAvailable(Context context) {
      Logger.error(LOGTAG, "No messaging service found", "MsgSvc");
      return false;
    }

    @Override
    public void configure(Context context, SdkConfiguration configuration) {
      Logger.error(LOGTAG, "No messaging service found", "MsgSvc");
    }

    @Override
    public String getName() {
      Logger.error(LOGTAG, "No messaging service found", "MsgSvc");
      return null;
    }
  }


  /** Conversions between JSON arrays and string lists. */
  public static class JsonUtils {

    /**
     * A null array gives null. Each element is read with getString, and any JSONException from
     * that read propagates.
     */
    public static List<String> jsonArrayToList(JSONArray array) throws JSONException {
      if (array == null) {
        return null;
      }
      List<String> result = new ArrayList<>(array.length());
      for (int i = 0; i < array.length(); i++) {
        result.add(array.getString(i));
      }
      return result;
    }

    /**
     * A null list gives null. Otherwise items are added in list order, including null items.
     */
    public static JSONArray listToJsonArray(List<String> list) throws JSONException {
      if (list == null) {
        return null;
      }
      JSONArray array = new JSONArray();
      for (String item : list) {
        array.put(item);
      }
      return array;
    }
  }
}
