package app.mce;

import android.content.Context;

/**
 * Modularization interface
 */
public interface SdkModule {
    /**
     * Decide if module should be in use.
     *
     * @param context  context
     * @return Decision flag
     */
    boolean isAvailable(Context context);

    /**
     * Module configuration.
     *
     * @param context  context
     * @param configuration configuration
     */
    void configure(Context context, SdkConfiguration configuration);

    /**
     * Module name.
     *
     * @return Module name
     */
    String getName();
}
