/*
 * Reads and writes the database encryption flag, the provider and key generator class names and
 * the key rotation interval, each as a separate SDK preference key.
 */
package app.encryption;

import android.content.Context;

import app.sdk.support.PreferenceHelper;

/**
 * Database encryption settings, stored in the SDK preferences by MceApplication and read by
 * DbAdapter.
 */
public class EncryptionSettings {
    public static void setEncryptionProviderClassName(Context context, String className) {
        PreferenceHelper.putString(context, "dbEncryptionProvider", className);
    }

    public static void setKeyGeneratorClassName(Context context, String className) {
        PreferenceHelper.putString(context, "dbKeyGenerator", className);
    }

    public static void setEncrypted(Context context, boolean encrypted) {
        PreferenceHelper.putBoolean(context, "dbEncrypted", encrypted);
    }

    /**
     * The interval is in milliseconds; no method here reads it back.
     */
    public static void setKeyRotationIntervalMillis(Context context, long interval) {
        PreferenceHelper.putLong(context, "dbKeyRotationInterval", interval);
    }

    public static boolean isEncryptionEnabled(Context context) {
        // Encryption counts as off until setEncrypted(true) has been stored.
        return PreferenceHelper.getBoolean(context, "dbEncrypted", false);
    }

    public static String getProvider(Context context) {
        // Null when no provider class name has been stored.
        return PreferenceHelper.getString(context, "dbEncryptionProvider", null);
    }

    /**
     * The key generator class, which determines the key algorithm.
     */
    public static String getAlgorithm(Context context) {
        // Returns the stored class name itself, or null when none is set.
        return PreferenceHelper.getString(context, "dbKeyGenerator", null);
    }
}
