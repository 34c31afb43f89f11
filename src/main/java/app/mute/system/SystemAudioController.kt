/*
 * Backs AudioController with AudioManager, mapping its ringer mode ints to and from RingerMode.
 */
package app.mute.system

import android.media.AudioManager
import app.mute.controllers.AudioController
import app.mute.models.RingerMode

class SystemAudioController(private val audioManager: AudioManager) : AudioController {
    /**
     * Any value other than silent or vibrate reads as NORMAL.
     */
    override fun getRingerMode(): RingerMode = when (audioManager.ringerMode) {
        AudioManager.RINGER_MODE_SILENT -> RingerMode.SILENT
        AudioManager.RINGER_MODE_VIBRATE -> RingerMode.VIBRATE
        else -> RingerMode.NORMAL
    }

    override fun setRingerMode(mode: RingerMode) {
        // Writes the enum's value, which equals the matching AudioManager constant.
        audioManager.ringerMode = mode.value
    }
}
