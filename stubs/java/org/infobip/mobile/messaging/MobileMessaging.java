// Stand-in for the Infobip SDK's org.infobip.mobile.messaging.MobileMessaging: the SDK instance and the personalized user.
package org.infobip.mobile.messaging;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

public class MobileMessaging {
    private static final String TAG = "MobileMessaging";
    private static final String KEY_EXTERNAL_USER_ID = "external_user_id";

    private final SharedPreferences prefs;

    private MobileMessaging(Application application) {
        this.prefs = application.getSharedPreferences("infobip_mobile_messaging", 0);
    }

    /**
     * Personalizes the installation with the identity. A different user already personalized is replaced only with
     * forceDepersonalize; otherwise the call is refused.
     */
    public void personalize(UserIdentity userIdentity, UserAttributes userAttributes, boolean forceDepersonalize) {
        String current = prefs.getString(KEY_EXTERNAL_USER_ID, null);
        String next = userIdentity.getExternalUserId();
        if (current != null && !current.equals(next) && !forceDepersonalize) {
            Log.e(TAG, "Personalize refused: installation is personalized with another user");
            return;
        }
        // The identity is stored only in local preferences, unlike the Infobip SDK, which sends
        // the personalization to its servers.
        prefs.edit().putString(KEY_EXTERNAL_USER_ID, next).apply();
        Log.i(TAG, "Personalized with external user id " + next);
    }

    public void depersonalize() {
        prefs.edit().remove(KEY_EXTERNAL_USER_ID).apply();
        Log.i(TAG, "Depersonalized");
    }

    public static class Builder {
        private final Application application;
        private boolean displayNotificationEnabled = true;

        public Builder(Application application) {
            this.application = application;
        }

        public Builder withoutDisplayNotification() {
            this.displayNotificationEnabled = false;
            return this;
        }

        public MobileMessaging build() {
            // The flag is only logged; the Infobip SDK then stops displaying notifications for
            // received messages.
            Log.i(TAG, "Built, display notification " + (displayNotificationEnabled ? "on" : "off"));
            return new MobileMessaging(application);
        }
    }
}
