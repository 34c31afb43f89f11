/*
 * Reads and writes messaging registration properties through PreferenceHelper. Unset strings read
 * as "" and unset flags as false. setRegistrationId also keeps the previous id under a second key,
 * so both the current and the prior token stay available.
 */
package app.messaging2;

import android.content.Context;

import app.log.Logger;
import app.sdk.support.PreferenceHelper;

/** Stores messaging registration properties through PreferenceHelper. */
public class MessagingPreferences extends PreferenceHelper {



  /**
   * Stays "" until setRegistrationId first writes. After the first write from an empty state it
   * still holds "", because that empty value was the previous id.
   */
  public static String getOldRegistrationId(Context context) {
    return PreferenceHelper.getString(context, "OLD_REGISTRATION_ID", "");
  }

  public static String getRegistrationId(Context context) {
    return PreferenceHelper.getString(context, "REGISTERATION_ID", "");
  }

  public static boolean isDeliveryChannelEnabled(Context context) {
    return PreferenceHelper.getBoolean(
            context,
            "deliveryChannelEnabled",
            false);
  }

  public static boolean isServerDeliveryChannelRegistered(Context context) {
    return PreferenceHelper.getBoolean(
            context,
            "SERVER_DELIVERY_CHANNEL_REGISTERED",
            false);
  }

  public static void setApplicationVersionNumber(Context context, int versionNumber) {
    PreferenceHelper.putInt(context, "applicationVersionNumber", versionNumber);
  }

  public static void setDeliveryChannelEnabled(Context context, boolean registered) {
    PreferenceHelper.putBoolean(context, "deliveryChannelEnabled", registered);
  }

  /**
   * Writes only on an actual change. With "a" stored, setting "b" stores "b" and moves "a" to the
   * old key; setting "b" again does nothing; setting null while "" is stored also does nothing.
   */
  public static void setRegistrationId(Context context, String registrationId) {
    String oldId = getRegistrationId(context);
    if ((registrationId != null && !oldId.equals(registrationId))
            || (registrationId == null && oldId.length() != 0)) {
      // The current id is written before the old one; both come from oldId, which was read before
      // either write.
      PreferenceHelper.putString(context, "REGISTERATION_ID", registrationId);
      PreferenceHelper.putString(context, "OLD_REGISTRATION_ID", oldId);
      Logger.profile("registrationId", registrationId);
      Logger.profile("previousRegistrationId", oldId);
      Logger.debug("MessagingPreferences", "Setting registration id to " + registrationId + " (old registration id: " + oldId + ")", "MsgSvc");
    }
  }

  public static void setServerDeliveryChannelRegistered(Context context, boolean registered) {
    PreferenceHelper.putBoolean(
            context,
            "SERVER_DELIVERY_CHANNEL_REGISTERED",
            registered);
  }

  public static void setServerRegistrationId(Context context, String serverRegistrationId) {
    PreferenceHelper.putString(
            context,
            "SERVER_REGISTRATION_ID",
            serverRegistrationId);
    Logger.profile("serverRegistrationId", serverRegistrationId);
  }
}
