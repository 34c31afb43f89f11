package app.notification;

import android.content.Context;

import java.util.Map;

/**
 * An action handler whose action button takes a typed reply.
 */
public interface TextInputAction extends ActionHandler {
    /**
     * Used where inline input is not supported.
     */
    ActionDispatcher getDispatcher();

    /**
     * Like dispatch, with the text the user typed passed as input.
     */
    void dispatchWithInput(Context context, String input, String type, String name, String attribution, String mailingId, Map<String, String> payload, boolean fromNotification);
}
