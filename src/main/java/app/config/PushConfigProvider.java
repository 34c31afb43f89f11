package app.config;

import android.content.Context;

import app.mce.RegistrationState;
import app.mce.SdkConfiguration;

/**
 * Supplies the push SDK settings for a given context, including where registration state is
 * stored.
 */
public interface PushConfigProvider {
    String getSenderId(Context context);

    String getCurrentAppKey(Context context);

    RegistrationState getRegistrationState(Context context);

    AppInfo getAppInfo(Context context);

    void start(Context context, SdkConfiguration sdkConfig);
}
