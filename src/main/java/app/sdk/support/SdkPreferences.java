/*
 * Names and types each persisted SDK setting, exposing a getter and setter per key over
 * PreferenceHelper's single preferences file. The default returned for an unset key differs by
 * key: booleans read false except OS notifications, the non-interval longs and the log iteration
 * read -1, strings and dates read null, and each interval has its own constant. The SDK
 * configuration is the one structured value; it is stored as JSON text through ConfigSerializer
 * and parsed again on every read.
 */
package app.sdk.support;

import android.content.Context;

import app.json.ConfigSerializer;
import app.log.Logger;
import app.mce.SdkConfiguration;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkPreferences extends PreferenceHelper {
    /**
     * ManifestVerifier writes this flag from the manifest's enabled state of the session service
     * component, so it reads false until that check has run on API 11 or above.
     */
    public static boolean isSessionServiceEnabled(Context context) {
        return PreferenceHelper.getBoolean(context, "sessionServiceEnabled", false);
    }

    public static void setSessionServiceEnabled(Context context, boolean enabled) {
        PreferenceHelper.putBoolean(context, "sessionServiceEnabled", enabled);
    }

    /**
     * Tracking enabled, service enabled and service activated are three separate keys, so setting
     * one never changes the others.
     */
    public static boolean isSessionTrackingEnabled(Context context) {
        return PreferenceHelper.getBoolean(context, "sessionTrackingEnabled", false);
    }

    public static void setSessionTrackingEnabled(Context context, boolean enabled) {
        PreferenceHelper.putBoolean(context, "sessionTrackingEnabled", enabled);
    }

    public static boolean isSessionServiceActivated(Context context) {
        return PreferenceHelper.getBoolean(context, "sessionServiceActivated", false);
    }

    public static void setSessionServiceActivated(Context context, boolean activated) {
        PreferenceHelper.putBoolean(context, "sessionServiceActivated", activated);
    }

    /**
     * Returns -1 when no activation time has been stored.
     */
    public static long getNextServiceActivation(Context context) {
        return PreferenceHelper.getLong(context, "nextServiceActivation", -1L);
    }

    public static void setNextServiceActivation(Context context, long nextActivation) {
        PreferenceHelper.putLong(context, "nextServiceActivation", nextActivation);
    }

    /**
     * Falls back to 1200000 when unset, the same default as the events interval.
     */
    public static final long getSessionTrackingInterval(Context context) {
        return PreferenceHelper.getLong(context, "sessionTrackingInterval", 1200000L);
    }

    public static void setSessionTrackingInterval(Context context, long sessionInterval) {
        PreferenceHelper.putLong(context, "sessionTrackingInterval", sessionInterval);
    }

    /**
     * Because putDate stores null as -1 and getDate maps -1 to the default, a value cleared with
     * setSessionStartTime(null) and one never set both read back as null.
     */
    public static Date getSessionStartTime(Context context) { return PreferenceHelper.getDate(context, "sessionStartTime", null); }

    public static void setSessionStartTime(Context context, Date time) {
        PreferenceHelper.putDate(context, "sessionStartTime", time);
    }

    /**
     * Reads -1 when unset, which keeps "no iteration yet" apart from iteration 0.
     */
    public static int getCurrentLogIteration(Context context) { return PreferenceHelper.getInt(context, "currentLogIteration", -1); }

    public static void setCurrentLogIteration(Context context, int iteration) {
        PreferenceHelper.putInt(context, "currentLogIteration", iteration);
    }

    public static String getCurrentLogFolder(Context context) { return PreferenceHelper.getString(context, "currentLogFolder", null); }

    public static void setCurrentLogFolder(Context context, String folder) {
        PreferenceHelper.putString(context, "currentLogFolder", folder);
    }

    public static long getNextLogIterationTime(Context context) { return PreferenceHelper.getLong(context, "nextLogIterationTime", -1L); }

    public static void setNextLogIterationTime(Context context, long time) {
        PreferenceHelper.putLong(context, "nextLogIterationTime", time);
    }

    /**
     * Resume and pause times follow the same rule as the session start time: null in or unset
     * reads back as null.
     */
    public static Date getLastResumeTime(Context context) { return PreferenceHelper.getDate(context, "lastResumeTime", null); }

    public static void setLastResumeTime(Context context, Date time) {
        PreferenceHelper.putDate(context, "lastResumeTime", time);
    }

    public static Date getLastPauseTime(Context context) { return PreferenceHelper.getDate(context, "lastPauseTime", null); }

    public static void setLastPauseTime(Context context, Date time) {
        PreferenceHelper.putDate(context, "lastPauseTime", time);
    }

    /**
     * The duration is a plain long rather than a Date, and reads -1 when unset.
     */
    public static long getSessionDuration(Context context) { return PreferenceHelper.getLong(context, "sessionDuration", -1L); }

    public static void setSessionDuration(Context context, long duration) {
        PreferenceHelper.putLong(context, "sessionDuration", duration);
    }

    public static String getDatabaseImpl(Context context) {
        return PreferenceHelper.getString(context, "databaseImpl", null);
    }

    public static void setDatabaseImpl(Context context, String impl) {
        PreferenceHelper.putString(context, "databaseImpl", impl);
    }

    public static String getDeviceTimezone(Context context) {
        return PreferenceHelper.getString(context, "deviceTimezone", null);
    }

    public static void setDeviceTimezone(Context context, String timezoneShortName){
        PreferenceHelper.putString(context, "deviceTimezone", timezoneShortName);
    }

    /**
     * Unlike the events interval, the phone-home interval defaults to 0 when unset.
     */
    public static final long getPhoneHomeInterval(Context context) {
        return PreferenceHelper.getLong(context, "phoneHomeInterval", 0L);
    }

    public static void setPhoneHomeInterval(Context context, long phoneHomeInterval) {
        PreferenceHelper.putLong(context, "phoneHomeInterval", phoneHomeInterval);
    }

    public static final long getEventsInterval(Context context) {
        return PreferenceHelper.getLong(context, "eventsInterval", 1200000L);
    }

    public static void setEventsInterval(Context context, long eventsInterval) {
        PreferenceHelper.putLong(context, "eventsInterval", eventsInterval);
    }

    /**
     * The listeners list is kept as one opaque string; this class never parses it.
     */
    public static String getListenersList(Context context) { return PreferenceHelper.getString(context, "listenersList", null); }

    public static void setListenersList(Context context, String list) {
        PreferenceHelper.putString(context, "listenersList", list);
    }

    /**
     * This class only writes this key and has no getter for it; the key does not match the sync
     * override, so putBoolean commits it for either value.
     */
    public static void setAppOpened(Context context, boolean opened) {
        PreferenceHelper.putBoolean(context, "APP_OPENED", opened);
    }

    /**
     * Returns null in three cases: nothing is stored, the text is not valid JSON, or
     * ConfigSerializer throws JSONException. The result of fromJson is cast to SdkConfiguration.
     */
    public static SdkConfiguration getSdkConfiguration(Context context) {
        String configAsString = PreferenceHelper.getString(context, "sdkConfiguration", null);

        if (configAsString == null) { return null; }

        try {
            return (SdkConfiguration) new ConfigSerializer().fromJson(new JSONObject(configAsString));
        } catch (JSONException e) {

        }
        return null;
    }

    /**
     * A null configuration, or one that fails to serialize, leads to putString with null, which
     * SharedPreferences treats as removing the key, so the next getSdkConfiguration returns null.
     */
    public static void setSdkConfiguration(Context context, SdkConfiguration configuration) {
        String configAsString = null;
        if (configuration != null) {
            try {
                configAsString = new ConfigSerializer().toJson(configuration).toString();
            } catch (JSONException e) {
                Logger.error("SdkPreferences", "Failed to store configuration", e);
            }
        }

        PreferenceHelper.putString(context, "sdkConfiguration", configAsString);
    }

    /**
     * Defaults to true, the only flag here that is on before anything is stored.
     */
    public static boolean isOsNotificationsEnabled(Context context) {
        return PreferenceHelper.getBoolean(context, "osNotificationsEnabled", true);
    }

    public static void setOsNotificationsEnabled(Context context, boolean enabled) {
        PreferenceHelper.putBoolean(context, "osNotificationsEnabled", enabled);
    }
}
