package app.mute.errors

/**
 * Details sent with the "NOT ALLOWED" error: Do Not Disturb access is not granted.
 */
object NotAllowedError {
    /**
     * The resolution names the NotificationPolicyController method that lets the user grant
     * access.
     */
    fun details(): Map<String, String> = mapOf(
        "type" to "NotAllowedError",
        "reason" to "Notification policy access is not granted",
        "resolution" to "openNotificationPolicySettings"
    )
}
