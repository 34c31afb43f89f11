/*
 * Bridges a Flutter method channel to native analytics, two messaging SDKs and a save-file flow.
 * initialize must run first: it binds the channel to this handler and sets up FirebaseAnalytics,
 * and later calls read both of these lateinit fields. onMethodCall sends each incoming method name
 * to a private helper and then acknowledges it; the helpers turn call arguments into Firebase
 * event bundles, SDK configuration or an Android intent. Traffic also goes the other way:
 * initializeInfobip, openWebUrl, saveFileToUri and notifyFileNotSaved call back into Dart over the
 * same channel. Saving a file takes two steps: launchSaveFilePicker stores bytes and messages, and
 * saveFileToUri or notifyFileNotSaved read them later.
 */
package app.plugin

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.elviro.flutter_app.MainActivity
import app.mce.MceApplication
import app.mce.SdkCallback
import app.mce.SdkConfiguration
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.log.Logger
import org.infobip.mobile.messaging.MobileMessaging
import org.infobip.mobile.messaging.UserIdentity
import org.json.JSONObject
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * One instance holds the channel, the SDK handle and the pending save-file state, so the same
 * instance must serve the whole flow from picker launch to the reported outcome.
 */
class MessagingPlugin(private val context: Application) : MethodChannel.MethodCallHandler {
    lateinit var methodChannel: MethodChannel
    /**
     * Set only by initializeInfobip; depersonalize and sendUserDetailInfobip throw
     * UninitializedPropertyAccessException if they run before it.
     */
    lateinit var mobileMessaging: MobileMessaging
    /**
     * Bytes from the latest saveFile call; each call replaces them, and saveFileToUri writes them
     * out.
     */
    var fileData: ByteArray? = null
        private set
    /**
     * Texts sent back to Dart with fileSaved or fileNotSaved; each saveFile call overwrites them,
     * so only the latest request's messages are reported.
     */
    private var successMessage: String = ""
    private var failureMessage: String = ""
    lateinit var mainActivity: MainActivity
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Must run before any channel traffic, because onMethodCall, openWebUrl and the file callbacks
     * use methodChannel and the analytics helpers use firebaseAnalytics. Registering this object
     * as the handler lets Dart calls on "plugin_notification" reach onMethodCall.
     */
    fun initialize(executor: DartExecutor, mainActivity: MainActivity) {
        methodChannel = MethodChannel(executor, "plugin_notification")
        methodChannel.setMethodCallHandler(this)
        this.mainActivity = mainActivity

        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    /**
     * Every known method is answered with success once its handler returns; an unknown method is
     * printed and answered with notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each known branch returns after sending success, so only names that fall through the
        // when reach notImplemented. Success is sent as soon as the helper returns, so it does not
        // mean that started SDK work or the picker has finished; for example saveFile reports
        // success before the user picks a location.
        when (call.method) {
            "sendUserDetailAcoustic" -> {
                sendUserDetailAcoustic(call)
                return result.success(null)
            }

            "sendUserDetailInfobip" -> {
                sendUserDetailInfobip(call)
                return result.success(null)
            }

            "initializeAcoustic" -> {
                initializeAcoustic(call)
                return result.success(null)
            }

            "initializeInfobip" -> {
                initializeInfobip()
                return result.success(null)
            }

            "depersonalize" -> {
                depersonalizeUser()
                return result.success(null)
            }

            "saveFile" -> {
                launchSaveFilePicker(call)
                return result.success(null)
            }

            "firebase_analytics_add_cart" -> {
                // Add-to-cart and update-cart share logCartEvent; the event name comes from the
                // event_type argument, not from the method name.
                logCartEvent(call)
                return result.success(null)
            }
            "firebase_analytics_start_checkout" -> {
                logBeginCheckout(call)
                return result.success(null)
            }
            "firebase_analytics_purchase" -> {
                logPurchase(call)
                return result.success(null)
            }
            "firebase_analytics_remove_cart" -> {
                logRemoveFromCart(call)
                return result.success(null)
            }
            "firebase_analytics_update_cart" -> {
                logCartEvent(call)
                return result.success(null)
            }
        }
        println("flutter plugin method call unknown")
        result.notImplemented()
    }

    /**
     * Needs initializeInfobip to have run first.
     */
    private fun depersonalizeUser() {
        println("flutter plugin method call depersonalize user")
        mobileMessaging.depersonalize()
    }

    private fun logCartEvent(call: MethodCall) {
        // A missing event_type becomes an empty event name through orEmpty.
        val eventType = call.argument<String>("event_type").orEmpty()
        val currency = call.argument<String>("currency")
        val itemStock = call.argument<String>("item_stock")
        val addMethod = call.argument<String>("add_method")
        val checkMethod = call.argument<String>("check_method")
        val addCompletionStatus = call.argument<String>("add_completion_status")
        val isQuantityAdjustment = call.argument<String>("is_quantity_adjustment")
        val price = call.argument<String>("price")

        // items must be present, and each map must hold the five string fields and an Int
        // quantity, or the !! or a cast throws. For example, a list of two maps yields two item
        // bundles in the same order.
        val items = call.argument<ArrayList<Map<String, Any>>>("items")

        val firebaseItems = ArrayList<Bundle>()
        for (item in items!!) {
            val itemBundle = Bundle()
            itemBundle.putString("item_name", item["item_name"] as String)
            itemBundle.putString("item_id", item["item_id"] as String)
            itemBundle.putString("item_category", item["item_category"] as String)
            itemBundle.putString("item_variant", item["item_variant"] as String)
            itemBundle.putString("item_brand", item["item_brand"] as String)
            itemBundle.putInt("quantity", item["quantity"] as Int)
            firebaseItems.add(itemBundle)
        }

        // Null arguments are stored as null values under their keys rather than left out.
        val bundle = Bundle()
        bundle.putString("currency", currency)
        bundle.putString("item_stock", itemStock)
        bundle.putString("add_method", addMethod)
        bundle.putString("check_method", checkMethod)
        bundle.putString("add_completion_status", addCompletionStatus)
        bundle.putString("is_quantity_adjustment", isQuantityAdjustment)

        bundle.putParcelableArrayList("items", firebaseItems)
        firebaseAnalytics.logEvent(eventType, bundle)

    }

    private fun logRemoveFromCart(call: MethodCall) {
        val currency = call.argument<String>("currency")
        val value = call.argument<Double>("value")
        val checkoutMethod = call.argument<String>("checkout_method")
        val isQuantityAdjustment = call.argument<String>("is_quantity_adjustment")
        val items = call.argument<ArrayList<Map<String, Any>>>("items")

        val firebaseItems = ArrayList<Bundle>()
        // Same item conversion and preconditions as logCartEvent.
        for (item in items!!) {
            val itemBundle = Bundle()
            itemBundle.putString("item_name", item["item_name"] as String)
            itemBundle.putString("item_id", item["item_id"] as String)
            itemBundle.putString("item_category", item["item_category"] as String)
            itemBundle.putString("item_variant", item["item_variant"] as String)
            itemBundle.putString("item_brand", item["item_brand"] as String)
            itemBundle.putInt("quantity", item["quantity"] as Int)
            firebaseItems.add(itemBundle)
        }

        val bundle = Bundle()
        bundle.putString("currency", currency)
        // The checkout_method argument is logged under the check_method key.
        bundle.putString("check_method", checkoutMethod)
        bundle.putString("is_quantity_adjustment", isQuantityAdjustment)
        bundle.putParcelableArrayList("items", firebaseItems)
       // The event name is fixed here, unlike in logCartEvent.
       firebaseAnalytics.logEvent("remove_from_cart", bundle)
    }


    private fun logPurchase(call: MethodCall) {
        val branchId = call.argument<String>("branch_id")
        val currency = call.argument<String>("currency")
        val value = call.argument<Double>("value")
        val userId = call.argument<String>("user_id")

        val items = call.argument<ArrayList<Map<String, Any>>>("items")

        val firebaseItems = ArrayList<Bundle>()
        for (item in items!!) {
            val itemBundle = Bundle()
            itemBundle.putString("item_brand", item["item_brand"] as String)
            itemBundle.putString("item_category", item["item_category"] as String)
            itemBundle.putString("item_id", item["item_id"] as String)
            itemBundle.putString("item_name", item["item_name"] as String)
            itemBundle.putString("item_variant", item["item_variant"] as String)
            itemBundle.putInt("quantity", item["quantity"] as Int)
            firebaseItems.add(itemBundle)
        }

        val bundle = Bundle()
        bundle.putString("branch_id", branchId)
        bundle.putString("currency", currency)
        // A missing value is logged as 0.0 rather than left out, so a call without value still
        // yields value=0.0.
        bundle.putDouble("value", value ?: 0.0)
        bundle.putString("user_id", userId)
        bundle.putParcelableArrayList("items", firebaseItems)
        firebaseAnalytics.logEvent("purchase", bundle)
    }


    // Listener for the Acoustic SDK start; every callback is a no-op.
    class AcousticCallback : SdkCallback {
        override fun onConfigure(mceSdkConfiguration: SdkConfiguration) {}
        override fun onSdkReinitializeNeeded(context: Context) {}
        override fun onPluginNotificationTypeLoad(jsonObject: JSONObject) {}
        override fun onPluginActionLoad(jsonObject: JSONObject) {}
        override fun handleMetadata(bundle: Bundle) {}
    }

    /**
     * Builds a configuration from acoustic_key and passes it to MceApplication.initSdk together
     * with the no-op AcousticCallback, so no SDK callback reaches Dart.
     */
    private fun initializeAcoustic(call: MethodCall) {
        println("flutter plugin method call acoustic initialize")
        val acousticKey = call.argument<String>("acoustic_key")
        val configuration = SdkConfiguration(acousticKey, "")
        // The user-invalidation flag, fixed base URL, FCM messaging service and verbose logging
        // are all set before initSdk receives the configuration.
        configuration.setInvalidateExistingUser(true)
        configuration.setBaseUrl("https://mobile-sdk-lib-eu-1.brilliantcollector.com")
        configuration.setMessagingService(SdkConfiguration.MessagingService.fcm)
        configuration.setLogLevel(Logger.LogLevel.verbose)
        MceApplication.initSdk(context, configuration, AcousticCallback())
    }

    private fun initializeInfobip() {
        println("flutter plugin method call infobip initialize")
        // Each call builds a new instance and replaces the stored one.
        mobileMessaging = MobileMessaging.Builder(context)
            .withoutDisplayNotification()
            .build()
        // Tells Dart the instance is ready; the payload is the constant map {"data": "data"}.
        methodChannel.invokeMethod("initializeComplete", mapOf("data" to "data"))
    }


    private fun sendUserDetailAcoustic(call: MethodCall) {
        println(" infobip sending user detail for ${call.arguments}")
        // Passes the whole call to UserAttributes, which is created fresh each time with the
        // application context.
        UserAttributes(context).setAttributes(call)
    }

    private fun sendUserDetailInfobip(call: MethodCall) {
        println(" infobip sending user detail for ${call.arguments}")
        val userIdentity = UserIdentity()
        // user_id becomes the external user id; initializeInfobip must have run first.
        userIdentity.setExternalUserId(call.argument<String>("user_id"))
        mobileMessaging.personalize(userIdentity, null, true)
    }


    private fun launchSaveFilePicker(call: MethodCall) {
        // Stores the payload before the picker opens, because saveFileToUri or notifyFileNotSaved
        // reports the outcome later and reads these fields.
        this.fileData = call.argument<ByteArray>("file_data")
        // success_message, failure_message and file_name are required; a missing one throws on !!
        // before the picker opens.
        this.successMessage = call.argument<String>("success_message")!!
        this.failureMessage = call.argument<String>("failure_message")!!
        val fileName = call.argument<String>("file_name")!!
        val mimeType = call.argument<String>("file_type") ?: "*/*"
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = mimeType
        intent.putExtra(Intent.EXTRA_TITLE, fileName)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Started through mainActivity, so the picked location comes back in that activity's
        // result under request code 101.
        this.mainActivity.startActivityForResult(intent, 101)
    }

    private fun logBeginCheckout(call: MethodCall) {
        val branchId = call.argument<String>("branch_id")
        val shippingInstructions = call.argument<String>("shipping_instructions")
        val currency = call.argument<String>("currency")
        val poNumberId = call.argument<String>("po_number_id")
        val value = call.argument<Double>("value")
        val userId = call.argument<String>("user_id")
        val memberId = call.argument<String>("member_id")

        // Same item preconditions as logCartEvent; value below defaults to 0.0.
        val items = call.argument<ArrayList<Map<String, Any>>>("items")

        val firebaseItems = ArrayList<Bundle>()
        for (item in items!!) {
            val itemBundle = Bundle()
            itemBundle.putString("item_brand", item["item_brand"] as String)
            itemBundle.putString("item_category", item["item_category"] as String)
            itemBundle.putString("item_id", item["item_id"] as String)
            itemBundle.putString("item_name", item["item_name"] as String)
            itemBundle.putString("item_variant", item["item_variant"] as String)
            itemBundle.putInt("quantity", item["quantity"] as Int)
            firebaseItems.add(itemBundle)
        }

        val bundle = Bundle()
        bundle.putString("branch_id", branchId)
        bundle.putString("shipping_instructions", shippingInstructions)
        bundle.putString("currency", currency)
        bundle.putString("po_number_id", poNumberId)
        bundle.putDouble("value", value ?: 0.0)
        bundle.putString("user_id", userId)
        bundle.putString("member_id", memberId)

        bundle.putParcelableArrayList("items", firebaseItems)
        firebaseAnalytics.logEvent("begin_checkout", bundle)
    }

    /**
     * Asks Dart to open url, sent as {"webUrl": url}; initialize must have run first.
     */
    fun openWebUrl(url: String) {
        val data: MutableMap<String, String> = HashMap()
        data["webUrl"] = url
        this.methodChannel.invokeMethod("openWebUrl", data)
    }

    fun saveFileToUri(uri: Uri) {
        try {
            // The file is opened in write mode, and use closes the descriptor and the stream even
            // when write throws.
            context.contentResolver?.openFileDescriptor(uri, "w")?.use {
                FileOutputStream(it.fileDescriptor).use { outputStream ->
                    outputStream.write(fileData)
                }
            }
            // Reached only when nothing was thrown; it then reports success with the stored
            // message.
            val data: MutableMap<String, String> = HashMap()
            data["message"] = successMessage
            methodChannel.invokeMethod("fileSaved", data)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            notifyFileNotSaved()
        } catch (e: IOException) {
            e.printStackTrace()
            notifyFileNotSaved()
        }
    }

    /**
     * Public, so callers outside this class can also report a failed save; it sends the stored
     * failure message.
     */
    fun notifyFileNotSaved() {
        val data: MutableMap<String, String> = HashMap()
        data["message"] = failureMessage
        methodChannel.invokeMethod("fileNotSaved", data)
    }
}
