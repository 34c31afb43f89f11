/*
 * Reads and sets the device ringer mode as a RingerMode.
 */
package app.mute.controllers

import app.mute.models.RingerMode

interface AudioController {
    fun getRingerMode(): RingerMode

    fun setRingerMode(mode: RingerMode)
}
