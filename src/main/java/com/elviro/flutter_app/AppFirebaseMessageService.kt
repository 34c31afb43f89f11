/*
 * Turns incoming Firebase pushes into system notifications and forwards refreshed tokens.
 * onMessageReceived first lets the Infobip library claim a message and only checks the MCE filter
 * if Infobip declines it. Each path parses its payload and calls showNotification. The
 * notification's tap opens MainActivity with a "notification_type" extra ("infobip" or "acoustic")
 * and a "notification_action" extra, which MainActivity reads to decide what to open.
 */
package com.elviro.flutter_app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Parcelable
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.elviro.hagemeyer.R
import app.mce.RouterFacade
import app.messaging.McePushFilter
import app.plugin.ChannelKeys
import app.plugin.NotificationAlert
import org.infobip.mobile.messaging.cloud.firebase.MobileMessagingFirebaseService

class AppFirebaseMessageService : FirebaseMessagingService() {

    private fun handleInfobipMessage(remoteMessage: RemoteMessage) {
        // Infobip's mapper builds the message from the push; a null result means the payload could
        // not be mapped, so no notification is shown.
        val message = MobileMessagingFirebaseService.getMessageMapper().createMessage(remoteMessage)
        if (message == null) {
            Log.e("FirebaseMessageService", "Infobip : Cannot process message")
            return
        }
        // The whole message is serialized to JSON so MainActivity can rebuild it with Gson and
        // read its custom payload.
        val json = Gson().toJson(message)
        val title = message.title
        val body = message.body
        showNotification(
            action = json,
            title = title,
            body = body,
            type = "infobip",
            channelID = ChannelKeys.INSTANCE.channelIdKey,
            channelName = ChannelKeys.INSTANCE.channelNameKey

        )
    }

    private fun handleAcousticMessage(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // The Acoustic content arrives as a JSON string under the "alert" data key; its
        // notificationAction travels to the activity as a Parcelable, not a string.
        val alert = data["alert"]
        val acousticData = Gson().fromJson(alert, NotificationAlert::class.java)
        showNotification(
            parcelableAction = acousticData.notificationAction,
            title = acousticData.subject,
            body = acousticData.message,
            type = "acoustic",
            channelID = "acoustic_channel_idcom.elviro.hagemeyer",
            channelName = "acoustic_channel_namecom.elviro.hagemeyer"
        )
    }

    /**
     * A string action wins over parcelableAction if both are given; a non-null string action also
     * sets the icon color, which in the shown callers means only Infobip notifications.
     */
    fun showNotification(action: String? = null, parcelableAction: Parcelable? = null, title: String, body: String, type: String, channelID : String, channelName: String) {
        // The millisecond clock cut to Int is both notification ID and PendingIntent request code,
        // so notifications posted at different milliseconds neither replace each other nor share a
        // PendingIntent.
        val notificationId = System.currentTimeMillis().toInt()
        val baseIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("notification_type", type)
        }
        if (action != null) {
            baseIntent.putExtra("notification_action", action)
        } else if (parcelableAction != null) {
            baseIntent.putExtra("notification_action", parcelableAction)
        }

        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            baseIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            else
                PendingIntent.FLAG_ONE_SHOT
        )

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder = NotificationCompat.Builder(this, channelID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setSound(soundUri)
            .setContentIntent(pendingIntent)
        if (action != null) {
            builder.setColor(resources.getColor(R.color.notification_icon))
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from Android 8; creating an existing ID again keeps its importance and
        // user settings, and there the channel rather than setSound decides the sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelID,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }
        notificationManager.notify(notificationId, builder.build())
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("FirebaseMessageService", "onMessageReceived : $remoteMessage")
        // Infobip's handler returns true for its own messages; it runs first, so a message both
        // could claim goes to Infobip, and one neither claims is only logged.
        if (MobileMessagingFirebaseService.onMessageReceived(this, remoteMessage)) {
            handleInfobipMessage(remoteMessage)
        } else if (McePushFilter.isMceMessage(remoteMessage)) {
            handleAcousticMessage(remoteMessage)
        }
    }

    override fun onNewToken(token: String) {
        Log.d("FirebaseMessageService", "Refreshed token: $token")
        RouterFacade.route(this, token)
    }

}
