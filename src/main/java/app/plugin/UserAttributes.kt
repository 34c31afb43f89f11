/*
 * Builds a list of user attributes from a Flutter method call's arguments plus the app version and
 * Android release, then hands it to the SDK's attribute sender. The version name is looked up from
 * the package manager on every access of versionName. A JSONException from sending is logged and
 * not rethrown, so callers get no signal that the send failed.
 */
package app.plugin

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import app.mce.SdkManager
import io.flutter.plugin.common.MethodCall
import attribute.Attribute
import attribute.StringAttribute
import java.util.LinkedList
import org.json.JSONException

class UserAttributes(private val context: Context) {

    companion object {
        private val TAG = UserAttributes::class.java.simpleName
    }

    /**
     * Only versionName is read from the result.
     */
    val versionName: String
        get() = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).versionName!!

    fun setAttributes(call: MethodCall) {
        val appInfo = SdkManager.getRegistrationHandler().getAppInfo(context)
        Log.i(TAG, "User ID is: ${appInfo.userId}")
        val attributes: MutableList<Attribute> = LinkedList()
        val androidOs = Build.VERSION.RELEASE
        // Each call argument is read as a String and passed through as null when its key is
        // absent.
        attributes.add(
            StringAttribute(
                "CTC_USERNAME",
                call.argument<String>("user_id")
            )
        )
        attributes.add(
            StringAttribute(
                "CTC_PRENOM",
                call.argument<String>("first_name")
            )
        )
        attributes.add(StringAttribute("CTC_NOM", call.argument<String>("last_name")))
        attributes.add(StringAttribute("Email", call.argument<String>("email")))
        attributes.add(StringAttribute("CTC_APPOSTYPE", "Android"))
        attributes.add(StringAttribute("CTC_APPVERSION", versionName))
        attributes.add(StringAttribute("CTC_APPOS", androidOs))
        attributes.add(
            StringAttribute(
                "CLIE_CODE",
                call.argument<String>("account_number")
            )
        )

        // Sends with the application context rather than the stored context.
        try {
            SdkManager.getAttributeSender().send(context.applicationContext, attributes)
        } catch (jsonException: JSONException) {
            Log.e(TAG, "MCEUserAttributes Error$jsonException")
        }
    }
}
