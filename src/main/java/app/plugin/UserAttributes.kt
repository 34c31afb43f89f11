package app.plugin

import android.content.Context
import android.os.Build
import android.util.Log
import app.mce.d_2
import io.flutter.plugin.common.MethodCall
import attribute.a_2
import attribute.h_2
import java.util.LinkedList
import org.json.JSONException

class UserAttributes(private val context: Context) {

    companion object {
        private val TAG = UserAttributes::class.java.simpleName
    }

    /**
     * The flag 1 passed to getPackageInfo is kept as is; only versionName is read from the result.
     */
    val versionName: String
        get() = context.packageManager.getPackageInfo(context.packageName, 1).versionName

    fun setAttributes(call: MethodCall) {
        val appInfo = d_2.g().b(context)
        Log.i(TAG, "User ID is: ${appInfo.c()}")
        val attributes: MutableList<a_2> = LinkedList()
        val androidOs = Build.VERSION.RELEASE
        // call.argument returns null when a key is absent, and that null goes into the attribute
        // unchanged.
        attributes.add(
            h_2(
                "CTC_USERNAME",
                call.argument<String>("user_id")
            )
        )
        attributes.add(
            h_2(
                "CTC_PRENOM",
                call.argument<String>("first_name")
            )
        )
        attributes.add(h_2("CTC_NOM", call.argument<String>("last_name")))
        attributes.add(h_2("Email", call.argument<String>("email")))
        attributes.add(h_2("CTC_APPOSTYPE", "Android"))
        attributes.add(h_2("CTC_APPVERSION", versionName))
        attributes.add(h_2("CTC_APPOS", androidOs))
        attributes.add(
            h_2(
                "CLIE_CODE",
                call.argument<String>("account_number")
            )
        )

        // Only JSONException is caught. It is logged and the attributes are dropped; other
        // exceptions reach the caller.
        try {
            d_2.e().a(context.applicationContext, attributes)
        } catch (jsonException: JSONException) {
            Log.e(TAG, "MCEUserAttributes Error$jsonException")
        }
    }
}
