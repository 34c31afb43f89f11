// Stand-in for the Infobip SDK's FCM message mapper: makes a Message from a RemoteMessage whose data holds "messageId".
package org.infobip.mobile.messaging.cloud.firebase;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.infobip.mobile.messaging.Message;

public class FirebaseMessageMapper {
    /** Null unless the data holds an Infobip message id; title, body and customPayload are read from the data. */
    public Message createMessage(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String messageId = data.get("messageId");
        if (messageId == null || messageId.isEmpty()) {
            return null;
        }
        return new Message(messageId, data.get("title"), data.get("body"), data.get("customPayload"));
    }
}
