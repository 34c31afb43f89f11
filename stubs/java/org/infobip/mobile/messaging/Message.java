// Stand-in for the Infobip SDK's org.infobip.mobile.messaging.Message: a received push (plain fields, so Gson keeps it).
package org.infobip.mobile.messaging;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    private String messageId;
    private String title;
    private String body;
    private String customPayload;

    public Message(String messageId, String title, String body, String customPayload) {
        this.messageId = messageId;
        this.title = title;
        this.body = body;
        this.customPayload = customPayload;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    /** The custom payload as JSON; null when there is none or it is not a JSON object. */
    public JSONObject getCustomPayload() {
        if (customPayload == null) {
            return null;
        }
        try {
            return new JSONObject(customPayload);
        } catch (JSONException e) {
            Log.w("Message", "Invalid custom payload of message " + messageId, e);
            return null;
        }
    }
}
