/*
 * Provides Firebase as an SDK messaging module. configure initialises the default Firebase app
 * when none exists, and isAvailable fetches the current FCM token and reports it to
 * MessagingManager.
 */
package app.fcm;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import app.log.Logger;
import app.mce.SdkConfiguration;
import app.mce.SdkModule;
import app.messaging2.MessagingManager;

/**
 * Firebase Cloud Messaging delivery channel. isAvailable blocks until Firebase gives the token, so
 * it runs on a worker thread (the registration job).
 */
public class FcmProvider implements SdkModule {
    @Override
    public boolean isAvailable(Context context) {
        try {
            // Tasks.await blocks until the token task finishes and throws if the task failed; it
            // must not be called on the main thread.
            String token = Tasks.await(FirebaseMessaging.getInstance().getToken());
            Logger.debug("FcmProvider", "FCM token obtained: " + token, "MsgSvc");
            MessagingManager.reportToken(context, token);
            return token != null;
        } catch (Exception e) {
            Logger.error("FcmProvider", "Failed to obtain the FCM token", e, "MsgSvc");
            return false;
        }
    }

    @Override
    public void configure(Context context, SdkConfiguration configuration) {
        // Initialises the default Firebase app only when no app exists in the process yet.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context);
        }
    }

    @Override
    public String getName() {
        // The module name, which is also the name GcmProvider's warning points to.
        return "fcm";
    }
}
