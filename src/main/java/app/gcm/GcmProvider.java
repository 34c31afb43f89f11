package app.gcm;

import android.content.Context;

import app.log.Logger;
import app.mce.SdkConfiguration;
import app.mce.SdkModule;

/**
 * Google Cloud Messaging delivery channel: its library is not part of the app, so it is never
 * available.
 */
public class GcmProvider implements SdkModule {
    @Override
    public boolean isAvailable(Context context) {
        Logger.warn("GcmProvider", "GCM is not available; use fcm", "MsgSvc");
        // Always false, so this channel is never picked; configure only logs.
        return false;
    }

    @Override
    public void configure(Context context, SdkConfiguration configuration) {
        Logger.warn("GcmProvider", "GCM is not available; nothing to configure", "MsgSvc");
    }

    @Override
    public String getName() {
        return "gcm";
    }
}
