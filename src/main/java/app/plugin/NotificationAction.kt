/*
 * Holds a notification action's name, type and optional value under Gson field names. It gives
 * value-based equality and round-trips through a Parcel by way of CREATOR.
 */
package app.plugin

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class NotificationAction(
    @SerializedName("name")
    private val name: String = "",
    @SerializedName("type")
    val type: String = "",
    @SerializedName("value")
    val value: String? = ""
) : Parcelable {
    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotificationAction) return false

        if (name != other.name) return false
        if (type != other.type) return false
        if (value != other.value) return false

        return true
    }

    /**
     * Mixes the fields with multiplier 31, counting a null value as 0.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "MCENotificationAction(name=$name, type=$type, value=$value)"
    }

    /**
     * The field order here must match the reads in NotificationActionCreator: name, then type,
     * then value.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(type)
        out.writeString(value)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationAction> = NotificationActionCreator()
    }

    private class NotificationActionCreator : Parcelable.Creator<NotificationAction> {
        override fun createFromParcel(source: Parcel): NotificationAction {
            // name and type are read with !! because writeToParcel always writes their non-null
            // strings, while value may come back null.
            return NotificationAction(
                source.readString()!!,
                source.readString()!!,
                source.readString()
            )
        }

        override fun newArray(size: Int): Array<NotificationAction?> {
            return arrayOfNulls(size)
        }
    }
}
