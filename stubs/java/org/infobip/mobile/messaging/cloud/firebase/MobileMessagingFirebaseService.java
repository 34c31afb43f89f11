// Stand-in for the Infobip SDK's org.infobip.mobile.messaging.cloud.firebase.MobileMessagingFirebaseService.
package org.infobip.mobile.messaging.cloud.firebase;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import org.infobip.mobile.messaging.Message;

public class MobileMessagingFirebaseService {
    private static final FirebaseMessageMapper MESSAGE_MAPPER = new FirebaseMessageMapper();

    /** True when the push is an Infobip message (the mapper makes a Message of it). */
    public static boolean onMessageReceived(Context context, RemoteMessage remoteMessage) {
        Message message = MESSAGE_MAPPER.createMessage(remoteMessage);
        if (message == null) {
            return false;
        }
        // Only logged here; the SDK goes on to handle the message.
        Log.i("MobileMessaging", "Infobip message received: " + message.getMessageId());
        return true;
    }

    public static FirebaseMessageMapper getMessageMapper() {
        return MESSAGE_MAPPER;
    }
}
