package app.mce;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Callbacks which can be implemented for receiving callbacks from the SDK.
 */
public interface SdkCallback {
    /**
     * Handle intent data.
     *
     * @param intentData current intent data
     */
    void handleBundle(Bundle intentData);

    /**
     * Receive the SDK configuration.
     *
     * @param configuration The settings of the application
     */
    void onConfigure(SdkConfiguration configuration);

    /**
     * Handle message parameters.
     *
     * @param params JSON containing the message parameters.
     */
    void handleMessage(JSONObject params);

    /**
     * Called on start
     *
     * @param context Application context
     */
    void onStart(Context context);

    /**
     * Handle event data.
     *
     * @param json JSON object with event data
     */
    void handleEvent(JSONObject json);
}
