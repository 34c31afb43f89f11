/*
 * Hosts the Flutter UI and bridges it to Zebra DataWedge scanning and to notification taps.
 * setupChannels exposes a method channel that sends DataWedge commands or builds a profile, and an
 * event channel that turns each scan broadcast into a map event while Dart listens. On resume, the
 * notification extras written by AppFirebaseMessageService are read, and a matching web page is
 * opened through MessagingPlugin, which also handles file-save results. configureFlutterEngine
 * initializes that plugin and installs both channel handlers, so Dart traffic depends on it having
 * run.
 */
package com.elviro.flutter_app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import app.plugin.MessagingPlugin
import app.plugin.NotificationAction
import com.google.gson.Gson
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.view.FlutterMain
import org.infobip.mobile.messaging.Message
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar

class MainActivity : FlutterActivity() {

    /**
     * Channel names must match the names opened on the Dart side, or calls and events never
     * arrive.
     */
    private val commandChannelName = "com.elviro.flutter_app/zebra_command"
    private val scanChannelName = "com.elviro.flutter_app/zebra_scan"
    /**
     * Action DataWedge is configured to broadcast scans with; the scan receiver only reacts to it.
     */
    private val scanAction = "com.elviro.flutter_app.ZEBRA_SCAN"
    private val deliveryMode = "2"
    private val dataWedge = DataWedgeClient()
    /**
     * Created on first use, with the application as its context.
     */
    private val manager: MessagingPlugin by lazy { MessagingPlugin(getApplication()) }

    private fun createScanReceiver(eventSink: EventSink?) = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The filter also admits DataWedge result broadcasts, but only scan broadcasts produce
            // an event.
            if (intent.action.equals(scanAction)) {
                // Missing extras become empty strings, so each event carries all three fields; the
                // timestamp is local time as day/month/year with a 24-hour clock.
                val scanData = intent.getStringExtra("com.symbol.datawedge.data_string") ?: ""
                val labelType = intent.getStringExtra("com.symbol.datawedge.label_type") ?: ""
                val date = Calendar.getInstance().time
                val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
                val strDate = formatter.format(date)
                val scanResult = ScanResult(scanData, labelType, strDate)
                eventSink?.success(scanResult.toMap())
            }
        }
    }

    /**
     * Creates the named profile, then sends two SET_CONFIG bundles in UPDATE mode: the first
     * resets the barcode plugin and binds the profile to every activity of this package, the
     * second sets the intent plugin to deliver scans as scanAction.
     */
    private fun configureDataWedgeProfile(profileName: String) {
        val createProfile = "com.symbol.datawedge.api.CREATE_PROFILE"
        val setConfig = "com.symbol.datawedge.api.SET_CONFIG"
        dataWedge.sendCommand(this, createProfile, profileName)
        val profileConfig = Bundle()
        profileConfig.putString("PROFILE_NAME", profileName)
        profileConfig.putString("PROFILE_ENABLED", "true")
        profileConfig.putString("CONFIG_MODE", "UPDATE")
        val barcodeConfig = Bundle()
        barcodeConfig.putString("PLUGIN_NAME", "BARCODE")
        barcodeConfig.putString("RESET_CONFIG", "true")
        val barcodeProps = Bundle()
        barcodeConfig.putBundle("PARAM_LIST", barcodeProps)
        profileConfig.putBundle("PLUGIN_CONFIG", barcodeConfig)
        val appConfig = Bundle()
        appConfig.putString("PACKAGE_NAME", packageName)
        appConfig.putStringArray("ACTIVITY_LIST", arrayOf("*"))
        profileConfig.putParcelableArray("APP_LIST", arrayOf(appConfig))
        dataWedge.sendBundle(this, setConfig, profileConfig)
        //  configure intent
        profileConfig.remove("PLUGIN_CONFIG")
        val intentConfig = Bundle()
        intentConfig.putString("PLUGIN_NAME", "INTENT")
        intentConfig.putString("RESET_CONFIG", "true")
        val intentProps = Bundle()
        intentProps.putString("intent_output_enabled", "true")
        intentProps.putString("intent_action", scanAction)
        intentProps.putString("intent_delivery", deliveryMode)
        intentConfig.putBundle("PARAM_LIST", intentProps)
        profileConfig.putBundle("PLUGIN_CONFIG", intentConfig)
        dataWedge.sendBundle(this, setConfig, profileConfig)
    }

    private fun handleInfobipIntent(intent: Intent) {
        val extras = intent.extras
        val jsonStr = extras?.getString("notification_action")
        if (jsonStr != null) {
            // Rebuilds the Message the notification service serialized.
            val message = Gson().fromJson(jsonStr, Message::class.java)
            try {
                // org.json throws JSONException when the key is absent; that is caught, so a
                // payload without "customWebViewUrl" opens nothing.
                val url = message.customPayload?.getString("customWebViewUrl")
                if (url != null && url.trim().isNotEmpty()) {
                    manager.openWebUrl(url)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    private fun handleAcousticIntent(intent: Intent) {
        val extras = intent.extras
        val action = extras?.getParcelable<NotificationAction>("notification_action")
        if (action != null) {
            val kind = action.type
            val url = action.value
            // Only "url" actions whose value starts with "https" open a page; any other action is
            // ignored.
            if (kind == "url" && url != null && url.isNotEmpty()) {
                if (url.startsWith("https")) {
                    manager.openWebUrl(url)
                }
            }
        }
    }

    private fun handleNotificationIntent(intent: Intent) {
        val type = intent.getStringExtra("notification_type")
        // Missing or unknown types fall through, so an ordinary launch does nothing here.
        if (type != null) {
            if (type == "acoustic") {
                handleAcousticIntent(intent)
            } else if (type == "infobip") {
                handleInfobipIntent(intent)
            }
        }
    }

    fun setupChannels(dartExecutor: DartExecutor) {

        EventChannel(dartExecutor, scanChannelName)
            .setStreamHandler(object : EventChannel.StreamHandler {
                // Each listen registers a fresh receiver bound to that sink, and cancel
                // unregisters it.
                private var receiver: BroadcastReceiver? = null
                override fun onCancel(arguments: Any?) {
                    unregisterReceiver(receiver)
                    receiver = null
                }

                override fun onListen(arguments: Any?, eventSink: EventSink?) {
                    receiver = createScanReceiver(eventSink)
                    val filter = IntentFilter()
                    filter.addAction(scanAction)
                    filter.addAction("com.symbol.datawedge.api.RESULT_ACTION")
                    filter.addCategory(Intent.CATEGORY_DEFAULT)
                    registerReceiver(receiver, filter)
                }
            })

        MethodChannel(dartExecutor, commandChannelName)
            .setMethodCallHandler { call, result ->
                if (call.method == "sendDataWedgeCommandStringParameter") {
                    // Arguments are read through toString as a JSON object with string "command"
                    // and "parameter"; any other shape throws.
                    val json = JSONObject(call.arguments.toString())
                    val command = json.get("command") as String
                    val parameterString = json.get("parameter") as String
                    dataWedge.sendCommand(applicationContext, command, parameterString)
                    result.success(null)
                } else if (call.method == "createDataWedgeProfile") {
                    // The argument's string form is used as the profile name.
                    val profileName = call.arguments.toString()
                    configureDataWedgeProfile(profileName)
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Plugins are registered first; MessagingPlugin and the app channels then use the same
        // Dart executor.
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        this.manager.initialize(flutterEngine.dartExecutor, this)
        this.setupChannels(flutterEngine.dartExecutor)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For request code 101, success with a URI saves the file, success without a URI does
        // nothing, and any other result reports the file as not saved.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            if (data != null) {
                val uri = data.data
                if (uri != null) {
                    manager.saveFileToUri(uri)
                }
            }
        } else if (requestCode == 101 && resultCode != RESULT_OK) {
            this.manager.notifyFileNotSaved()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FlutterMain.startInitialization(this)
    }

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        // Replacing the activity's intent lets onResume handle the tap that brought the activity
        // back.
        setIntent(newIntent)
    }

    override fun onPostResume() {
        super.onPostResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11, content is laid out behind the system bars; this is applied again
            // on each resume.
            window.setDecorFitsSystemWindows(false)
        }
    }

    override fun onResume() {
        intent?.let { handleNotificationIntent(it) }
        // Handled once: a later resume without a new tap must not open the page again.
        intent?.removeExtra("notification_type")
        super.onResume()
    }
}
