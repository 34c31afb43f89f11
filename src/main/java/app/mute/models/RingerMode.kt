package app.mute.models

/**
 * The device ringer modes; each value is AudioManager's RINGER_MODE_* and equals the ordinal.
 */
enum class RingerMode(val value: Int) {
    /**
     * SystemAudioController sends the value, not the ordinal, to AudioManager.
     */
    SILENT(0),
    VIBRATE(1),
    NORMAL(2)
}
