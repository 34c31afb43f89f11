/*
 * Checks Do Not Disturb access and opens the screen that grants it.
 */
package app.mute.controllers

import android.content.Context

interface NotificationPolicyController {
    fun openNotificationPolicySettings(context: Context)

    fun isNotificationPolicyAccessGranted(): Boolean
}
