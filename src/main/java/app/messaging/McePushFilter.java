package app.messaging;

import co.ralbevio.mobile.push.sdk.messaging.fcm.FcmMessagingService;

import com.google.firebase.messaging.RemoteMessage;

// Delegates the check of a received message to the SDK's messaging service

public class McePushFilter {
    /**
     * Returns whatever the SDK's messaging service reports for this message; no check is made
     * here.
     */
    public static boolean isMceMessage(RemoteMessage message) {
        return FcmMessagingService.isAlertMessage(message);
    }
}
