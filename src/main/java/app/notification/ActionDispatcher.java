/*
 * Sends one notification action with its attribution, mailing id and payload.
 */
package app.notification;

import android.content.Context;

import java.util.Map;

public interface ActionDispatcher {
    void dispatch(Context context, String type, String name, String attribution, String mailingId, Map<String, String> payload);
}
