/*
 * Keeps the SDK's registration data in preferences through PreferenceHelper, mostly as static
 * setter and getter pairs under fixed keys. The data covers the app key, sender id, user and
 * channel ids, SDK state, flags such as GDPR and invalidateExistingUser, and recorded SDK and OS
 * versions. Getters supply defaults when nothing is stored, for example an empty app key but a
 * null user id. The install id is read from the system instead. The shared RegistrationUrls
 * instance builds the registration, timezone and admin endpoints from the server URL and these
 * stored values.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;
import android.provider.Settings;

import app.config.AppInfo;
import app.log.Logger;
import app.mce.RegistrationState;
import app.mce.SdkManager;
import app.sdk.support.PreferenceHelper;
import app.sdk.support.UrlBuilder;

class RegistrationPreferences extends PreferenceHelper {
    /**
     * Key for the pending old app key. Its default is null, which RegistrationManager treats as no
     * app key change in progress.
     */
    private static String oldAppKeyName = "oldAppKey";

    /**
     * One shared URL builder, used by RegistrationManager for every request URL.
     */
    static final RegistrationUrls urls = new RegistrationUrls();

    static void setGdpr(Context context, boolean value) {
        putBoolean(context, "gdpr", value);
    }

    static boolean isGdpr(Context context) {
        return getBoolean(context, "gdpr", false);
    }

    static void setAppKey(Context context, String value) {
        putString(context, "APP_KEY", value);
    }

    static String getAppKey(Context context) {
        // Defaults to an empty string, not null. The app key comparison after a registration
        // update therefore compares against a non-null value.
        return getString(context, "APP_KEY", "");
    }

    static void setSenderId(Context context, String value) {
        putString(context, "SENDER_ID", value);
    }

    static String getSenderId(Context context) {
        return getString(context, "SENDER_ID", "");
    }

    static void setSdkInitiated(Context context, boolean value) {
        putBoolean(context, "sdkInitiated", value);
    }


    static void setUserId(Context context, String userId) {
        putString(context, "userId", userId);
        // Each new user id is also passed to Logger.profile, as is each channel id in
        // setChannelId.
        Logger.profile("userId", userId);
    }

    static String getUserId(Context context) {
        return getString(context, "userId", null);
    }

    static void setChannelId(Context context, String value) {
        putString(context, "channelId", value);
        Logger.profile("channelId", value);
    }

    static void setRegisteredVersion(Context context, int value) {
        putInt(context, "registeredVersion", value);
    }

    static void setSdkState(Context context, RegistrationState state) {
        Logger.debug("RegistrationPreferences", "Sdk state is set to " + state, "SdLfck" );
        // Stores the enum constant's name, which getSdkState turns back into the enum with
        // valueOf. The state must not be null, since name() is called on it.
        putString(context, "sdkState", state.name());
    }

    static RegistrationState getSdkState(Context context) {
        String state = getString(context, "sdkState", null);
        // Returns null when no state was ever stored. valueOf throws IllegalArgumentException if
        // the stored text is not a constant name.
        return state == null ? null : RegistrationState.valueOf(state);
    }

    static void setAutoReinitialize(Context context, boolean value) {
        putBoolean(context, "autoReinitialize", value);
    }

    static boolean isAutoReinitialize(Context context) {
        // Defaults to true when unset. The other readable flags here, gdpr, sdkStopped and
        // invalidateExistingUser, default to false.
        return getBoolean(context, "autoReinitialize", true);
    }

    static void setSdkStopped(Context context, boolean value) {
        putBoolean(context, "sdkStopped", value);
    }

    static boolean isSdkStopped(Context context) {
        return getBoolean(context, "sdkStopped", false);
    }

    static void setInvalidateExistingUser(Context context, boolean value) {
        putBoolean(context, "invalidateExistingUser", value);
    }

    static boolean isInvalidateExistingUser(Context context) {
        return getBoolean(context, "invalidateExistingUser", false);
    }

    static void setLastUpdatedSdkVersion(Context context, String value) {
        putString(context, "lastUpdatedSDKVer", value);
    }

    static void setLastUpdatedOsVersion(Context context, int value) {
        putInt(context, "lastUpdatedOSVer", value);
    }

    static void setRegisteredSdkVersion(Context context, String value) {
        putString(context, "registeredSdkVer", value);
    }

    static String getChannelId(Context context) {
        return getString(context, "channelId", null);
    }

    static String getInstallId(Context context) {
        // Not stored in preferences: read each time from the system's ANDROID_ID secure setting.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static void setOldAppKey(Context context, String value) {
        putString(context, oldAppKeyName, value);
    }

    static String getOldAppKey(Context context) {
        return getString(context, oldAppKeyName, null);
    }

    static class RegistrationUrls extends UrlBuilder {

        /**
         * Each get method takes the server URL from UrlBuilder and delegates to the matching build
         * method, which also accepts any other server URL.
         */
        final String getAdminUrl(Context context) {
            return buildAdminUrl(getServerUrl(), context);
        }

        final String buildAdminUrl(String serverUrl, Context ctx) {
            // The admin URL takes its app key from the registration handler and its ids from
            // AppInfo. The timezone URL below reads the same values straight from these
            // preferences.
            AppInfo appInfo = SdkManager.getRegistrationHandler().getAppInfo(ctx);
            // The user and channel segments are the stored user id and channel id, which
            // RegistrationInfo returns as package name and version.
            return buildUrl(serverUrl, "3.0", "apps", SdkManager.getRegistrationHandler().getAppKey(ctx),
                    "users", appInfo.getUserId(), "channels", appInfo.getChannelId(), "admin");
        }

        final String getRegistrationUrl(Context context) {
            return buildRegistrationUrl(getServerUrl(), context);
        }

        final String getRegistrationUrlForKey(Context context, String appKey) {
            return buildRegistrationUrlForKey(getServerUrl(), context, appKey);
        }

        final String buildRegistrationUrl(String serverUrl, Context context) {
            return buildRegistrationUrlForKey(serverUrl, context, null);
        }

        final String buildRegistrationUrlForKey(String serverUrl, Context context, String appKey) {
            // A null appKey selects the stored app key. register passes null through
            // buildRegistrationUrl, while updateRegistration passes the key from the job extras,
            // which may itself be null.
            return buildUrl(serverUrl, "3.0", "registration", "gcm", appKey == null ? RegistrationPreferences.getAppKey(context) : appKey);
        }

        final String getTimezoneUrl(Context context) {
            return buildTimezoneUrl(getServerUrl(), context);
        }

        final String buildTimezoneUrl(String serverUrl, Context context) {
            // Addresses the stored user and channel, so it needs both ids set. A null stored id is
            // passed to buildUrl unchanged.
            return buildUrl(serverUrl, "3.0", "apps", RegistrationPreferences.getAppKey(context),
                    "users", RegistrationPreferences.getUserId(context), "channels", RegistrationPreferences.getChannelId(context), "timezoneId");
        }
    }
}
