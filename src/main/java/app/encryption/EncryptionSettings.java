package app.encryption;

import android.content.Context;

import app.sdk.support.PreferenceHelper;

/**
 * Database encryption settings, stored in the SDK preferences by MceApplication and read by
 * DbAdapter.
 */
public class EncryptionSettings {
    public static void setEncryptionProviderClassName(Context context, String className) {
        PreferenceHelper.putString2(context, "dbEncryptionProvider", className);
    }

    public static void setKeyGeneratorClassName(Context context, String className) {
        PreferenceHelper.putString2(context, "dbKeyGenerator", className);
    }

    public static void setEncrypted(Context context, boolean encrypted) {
        PreferenceHelper.putBoolean2(context, "dbEncrypted", encrypted);
    }

    public static void setKeyRotationIntervalMillis(Context context, long interval) {
        PreferenceHelper.putLong2(context, "dbKeyRotationInterval", interval);
    }

    public static boolean isEncryptionEnabled(Context context) {
        return PreferenceHelper.getBoolean2(context, "dbEncrypted", false);
    }

    public static String getProvider(Context context) {
        return PreferenceHelper.getString2(context, "dbEncryptionProvider", null);
    }

    /**
     * The key generator class, which determines the key algorithm.
     */
    public static String getAlgorithm(Context context) {
        return PreferenceHelper.getString2(context, "dbKeyGenerator", null);
    }
}
