package app.mce;

import android.content.Context;

import app.messaging2.MessagingManager;

/**
 * Helper class for routing.
 */

public class RouterFacade {

    /**
     * Reports that push token has been received.
     *
     * @param context Application context
     * @param token   Token to be reported.
     */
    public static void route(Context context, String token) {
        // The token is passed through unchanged, with no null check here.
        MessagingManager.reportToken(context, token);
    }
}
