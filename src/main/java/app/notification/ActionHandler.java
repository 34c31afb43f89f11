package app.notification;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

/**
 * Handles one notification action type: registered in ActionHandlers under that type.
 */
public interface ActionHandler {
    /**
     * Receives the handler's init options as a JSON object.
     */
    void init(Context context, JSONObject initOptions);

    /**
     * Called before a notification carrying this action is shown; false keeps it from being shown.
     */
    boolean handleAction(Context context, NotificationSpec notification, Bundle extras);

    /**
     * Runs the action with its payload. fromNotification is passed through from the caller.
     */
    void dispatch(Context context, String type, String name, String attribution, String mailingId, Map<String, String> payload, boolean fromNotification);
}
