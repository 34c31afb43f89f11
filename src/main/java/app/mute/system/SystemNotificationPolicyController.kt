/*
 * Backs NotificationPolicyController with NotificationManager and the system settings screen for
 * Do Not Disturb access.
 */
package app.mute.system

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import app.mute.controllers.NotificationPolicyController

class SystemNotificationPolicyController(
    private val notificationManager: NotificationManager
) : NotificationPolicyController {
    override fun openNotificationPolicySettings(context: Context) {
        // FLAG_ACTIVITY_NEW_TASK lets the screen start from a non-activity context such as the
        // application context, where startActivity would otherwise throw.
        context.startActivity(
            Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    // Before API 23 there is no Do Not Disturb access to grant.
    override fun isNotificationPolicyAccessGranted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            notificationManager.isNotificationPolicyAccessGranted
}
