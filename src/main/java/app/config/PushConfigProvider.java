package app.config;

import android.content.Context;

import app.mce.RegistrationState;
import app.mce.SdkConfiguration;

/**
 * Supplies the push SDK's registration for a given context: sender id, app key, registration
 * state and details; start runs the start-up registration work.
 */
public interface PushConfigProvider {
    String getSenderId(Context context);

    String getAppKey(Context context);

    RegistrationState getRegistrationState(Context context);

    AppInfo getAppInfo(Context context);

    void start(Context context, SdkConfiguration sdkConfig);
}
