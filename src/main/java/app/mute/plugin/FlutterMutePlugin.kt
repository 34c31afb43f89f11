/*
 * Bridges the Flutter method channel "flutter_mute" to Android ringer and notification-policy
 * controls. Attaching to the engine builds the audio and notification-policy controllers from
 * system services and registers this object as the channel handler. Detaching unregisters it and
 * drops the controllers and context. Each incoming call is routed by method name to a handler that
 * answers once through the supplied result, with either a success value or an error code. Setting
 * the ringer mode first checks notification-policy access and replies with an error when it is
 * missing.
 */
package app.mute.plugin

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import app.mute.controllers.AudioController
import app.mute.controllers.NotificationPolicyController
import app.mute.errors.NotAllowedError
import app.mute.errors.UnavailableError
import app.mute.models.RingerMode
import app.mute.system.SystemAudioController
import app.mute.system.SystemNotificationPolicyController
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterMutePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var context: Context? = null
    private lateinit var channel: MethodChannel
    /**
     * Both controllers are null before attach and after detach, so every use goes through a safe
     * call.
     */
    private var notificationPolicyController: NotificationPolicyController? = null
    private var audioController: AudioController? = null

    override fun onAttachedToEngine(
        flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
    ) {
        val context = flutterPluginBinding.applicationContext
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioController = SystemAudioController(audioManager)
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationPolicyController =
            SystemNotificationPolicyController(notificationManager)
        this.context = context
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_mute")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(
        binding: FlutterPlugin.FlutterPluginBinding
    ) {
        // Unregistering first stops new calls from reaching the handlers once the controllers are
        // cleared below.
        channel.setMethodCallHandler(null)
        audioController = null
        notificationPolicyController = null
        context = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "openNotificationPolicySettings" -> {
                notificationPolicyController?.openNotificationPolicySettings(context!!)
                result.success(null)
            }

            "isNotificationPolicyAccessGranted" -> {
                handleIsNotificationPolicyAccessGranted(result)
            }

            "getRingerMode" -> {
                handleGetRingerMode(result)
            }

            "setRingerMode" -> {
                // A missing "mode" argument falls back to NORMAL's value, and the resulting
                // integer is then used as an index into RingerMode.values().
                val mode =
                    (call.argument<Int>("mode")
                        ?: RingerMode.NORMAL.value)
                handleSetRingerMode(
                    result,
                    RingerMode.values()[mode]
                )
            }

            else -> result.notImplemented()
        }
    }

    private fun isNotificationPolicyAccessGranted(): Boolean {
        // Reports false when no controller is attached, which also makes handleSetRingerMode
        // refuse.
        return notificationPolicyController?.isNotificationPolicyAccessGranted() ?: false
    }

    private fun handleGetRingerMode(result: MethodChannel.Result) {
        // The elvis branch sends an UNAVAILABLE error and returns, so success is sent only when a
        // controller produced a mode.
        val ringerMode = audioController?.getRingerMode() ?: return result.error(
            "UNAVAILABLE",
            "Unable to get ringer mode for the current device",
            UnavailableError.details()
        )
        result.success(ringerMode.value)
    }

    private fun handleIsNotificationPolicyAccessGranted(result: MethodChannel.Result) {
        result.success(isNotificationPolicyAccessGranted())
    }

    private fun handleSetRingerMode(result: MethodChannel.Result, mode: RingerMode) {
        if (!isNotificationPolicyAccessGranted()) {
            return result.error(
                "NOT ALLOWED",
                "Do not disturb permissions not enabled for current device!",
                NotAllowedError.details()
            )
        }
        // Reached only after access was granted, and it replies true once the call returns.
        audioController?.setRingerMode(mode)
        result.success(true)
    }
}
