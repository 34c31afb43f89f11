package app.mute.errors

/**
 * Details sent with the "UNAVAILABLE" error: the plugin is not attached to an engine.
 */
object UnavailableError {
    /**
     * Unlike NotAllowedError, it carries no resolution.
     */
    fun details(): Map<String, String> = mapOf(
        "type" to "UnavailableError",
        "reason" to "Audio service is not available"
    )
}
