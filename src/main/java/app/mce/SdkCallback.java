package app.mce;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Callbacks which can be implemented for receiving callbacks from the SDK.
 */
public interface SdkCallback {
    /**
     * Handle the application metadata that the configuration is read from.
     *
     * @param metaData application metadata
     */
    void handleMetadata(Bundle metaData);

    /**
     * Receive the SDK configuration.
     *
     * @param configuration The settings of the application
     */
    void onConfigure(SdkConfiguration configuration);

    /**
     * Called for each notification type loaded from a plugin file.
     *
     * @param typeSpec JSON of the loaded notification type.
     */
    void onPluginNotificationTypeLoad(JSONObject typeSpec);

    /**
     * Called when the SDK was stopped and is not started again because auto reinitialize is off
     *
     * @param context Application context
     */
    void onSdkReinitializeNeeded(Context context);

    /**
     * Called for each notification action loaded from a plugin file.
     *
     * @param actionSpec JSON of the loaded notification action
     */
    void onPluginActionLoad(JSONObject actionSpec);
}
