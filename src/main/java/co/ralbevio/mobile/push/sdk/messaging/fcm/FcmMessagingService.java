/*
 * Receives Firebase Cloud Messaging callbacks and hands them to the SDK. For an incoming message,
 * onMessageReceived first initializes the SDK by reflection and makes sure FCM is the selected
 * messaging provider. handleMessage then copies the data map into a Bundle and forwards it as
 * Intent extras to MessagingManager, but only when the app has a channel id and the data holds an
 * "alert" key. onNewToken compares a new token with the token stored in the registration app info
 * and routes it through RouterFacade only when they differ. Failures in both callbacks are caught
 * and logged instead of being thrown to the Firebase service.
 */
package co.ralbevio.mobile.push.sdk.messaging.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.mce.MceApplication;
import app.mce.RouterFacade;
import app.mce.SdkConfiguration;
import app.mce.SdkManager;

import app.log.Logger;

import java.lang.reflect.Method;
import java.util.Map;

import app.messaging2.MessagingManager;
import app.fcm.FcmProvider;

public class FcmMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MsgSvc";

    /**
     * Static, so it can run without a service instance. It does nothing until the registration app
     * info has a channel id.
     */
    public static void handleMessage(Context context, RemoteMessage message) {
        if (SdkManager.getRegistrationHandler().getAppInfo(context).getChannelId() == null)
            return;
        RemoteMessage.Notification notification = message.getNotification();
        Logger.debug("Fcm", "Message received: " + message.getFrom() + ", " + message.getMessageId() + " , " + message.getMessageType() + " , " + (notification != null ? notification.getBody() : "NULL"));
        Map<String, String> data = message.getData();
        if (message.getData() == null)
            return;
        Logger.debug("Fcm", "data size: " + data.size(), TAG);
        // Every data entry is copied as a string extra, so the SDK side reads the same keys that
        // the FCM payload used.
        Bundle bundle = new Bundle();
        for (String key : data.keySet()) {
            String val = data.get(key);
            bundle.putString(key, val);
            Logger.debug("Fcm", "Message data key " + key + " = " + data.get(key), TAG);
        }
        // Messages without an "alert" key are logged but not forwarded. isAlertMessage applies the
        // same test.
        if (data.containsKey("alert")) {
            Intent intent = new Intent();
            intent.putExtras(bundle);
            Logger.debug("Fcm", "Forwarding message to sdk", TAG);
            MessagingManager.onMessageReceived(context, intent);
        }
    }

    // Initializes the SDK through its private static entry point
    private void initSdk(Context context) {
        try {
            // verifyInit is a private static method of MceApplication, so it is looked up by
            // reflection and invoked with a null receiver. Any lookup or invocation failure is
            // only logged, and message handling continues.
            Method m = MceApplication.class.getDeclaredMethod("verifyInit", Context.class);
            m.setAccessible(true);
            m.invoke(null, context);
        } catch (Exception e) {
            Logger.error("Fcm", "Failed to init sdk", e, TAG);
        }
    }

    public static boolean isAlertMessage(RemoteMessage message) {
        boolean ret = false;
        if (message.getData() != null) {
            ret = message.getData().containsKey("alert");
        }
        return ret;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        initSdk(getApplicationContext());
        // Receiving a message through this service switches the SDK to the FCM provider if another
        // provider was selected.
        if (!(MessagingManager.getProvider(getApplicationContext()) instanceof FcmProvider)) {
            MessagingManager.selectProvider(getApplicationContext(), SdkConfiguration.MessagingService.fcm);
        }
        try {
            // Throwable is caught, so an error inside the SDK never leaves the Firebase callback.
            super.onMessageReceived(message);
            handleMessage(getApplicationContext(), message);
        } catch (Throwable e) {
            Logger.error("Fcm", "Failed handleMessage", e, TAG);
        }
    }

    @Override
    public void onNewToken(String token) {
        try {
            // Token changes are ignored until the app has a channel id.
            if (SdkManager.getRegistrationHandler().getAppInfo(getApplicationContext()).getChannelId() != null) {
                String currToken = SdkManager.getRegistrationHandler().getAppInfo(getApplicationContext()).getToken();
                Logger.debug("Fcm", "Fcm onToken refresh: current token: " + currToken + " new token: " + token, TAG);
                // Example: a stored token "a" and a new token "a" route nothing. A null new token
                // routes only when a token was stored. Any non-null token routes when the stored
                // one is null or different.
                if (token == null && currToken != null || token != null && !token.equals(currToken)) {
                    Logger.debug("Fcm", "Fcm onToken refresh: token update detected", TAG);
                    RouterFacade.route(getApplicationContext(), token);
                }
            }
        } catch (Throwable e) {
            Logger.error("Fcm", "Failed onTokenRefresh", e, TAG);
        }
    }
}
