package app.plugin;

import android.content.Context;

/**
 * An action handler that needs the context when the SDK services are initialised.
 */
public interface ContextPlugin {
    /**
     * Same signature as SdkPlugin.init, but a separate interface for action handlers.
     */
    void init(Context context);
}
