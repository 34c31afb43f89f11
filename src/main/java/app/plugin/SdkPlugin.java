package app.plugin;

import android.content.Context;

/**
 * An optional SDK module, registered by name and initialised with the application context.
 */
public interface SdkPlugin {
    /**
     * Given the application context, so it can be kept beyond any activity.
     */
    void init(Context context);
}
