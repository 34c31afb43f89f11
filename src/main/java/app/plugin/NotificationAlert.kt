/*
 * Holds a notification alert made of a subject, a message, a nested NotificationAction and two
 * private flags. Gson serializes it under the annotated names, and it is passed through a Parcel.
 * Equality and hashing cover all five fields, comparing the nested action by its own equals. The
 * parcel layout writes the action inline rather than as a separate Parcelable, so the creator must
 * read it at the same position with NotificationAction's creator.
 */
package app.plugin

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class NotificationAlert(
    @SerializedName("subject")
    val subject: String = "",
    @SerializedName("message")
    val message: String = "",
    @SerializedName("notification-action")
    val notificationAction: NotificationAction = NotificationAction("", "", ""),
    @SerializedName("highPriority")
    private val highPriority: Boolean = false,
    @SerializedName("sensitive")
    private val sensitive: Boolean = false
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotificationAlert) return false

        if (subject != other.subject) return false
        if (message != other.message) return false
        if (notificationAction != other.notificationAction) return false
        if (highPriority != other.highPriority) return false
        if (sensitive != other.sensitive) return false

        return true
    }

    override fun hashCode(): Int {
        var result = subject.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + notificationAction.hashCode()
        // Booleans count as 1 or 0, so flipping sensitive alone changes the final hash by exactly
        // 1.
        result = 31 * result + (if (highPriority) 1 else 0)
        result = 31 * result + (if (sensitive) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "MCENotificationAlert(subject=${subject}, message=$message, notificationAction=$notificationAction, highPriority=$highPriority, sensitive=$sensitive)"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(subject)
        out.writeString(message)
        notificationAction.writeToParcel(out, flags)
        // The flags are stored as ints 1 or 0 through writeInt, and the creator maps any nonzero
        // int back to true.
        out.writeInt(if (highPriority) 1 else 0)
        out.writeInt(if (sensitive) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationAlert> = NotificationAlertCreator()
    }

    private class NotificationAlertCreator : Parcelable.Creator<NotificationAlert> {
        override fun createFromParcel(source: Parcel): NotificationAlert {
            return NotificationAlert(
                source.readString()!!,
                source.readString()!!,
                NotificationAction.CREATOR.createFromParcel(source),
                source.readInt() != 0,
                source.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<NotificationAlert?> {
            return arrayOfNulls(size)
        }
    }
}
