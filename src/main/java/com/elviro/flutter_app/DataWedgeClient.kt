package com.elviro.flutter_app

import android.content.Context
import android.content.Intent
import android.os.Bundle

/** Sends commands to Zebra's DataWedge through its API broadcast. */
class DataWedgeClient {
    /**
     * Every command goes through this one action.
     */
    private val apiAction = "com.symbol.datawedge.api.ACTION"

    fun sendCommand(context: Context, command: String, parameter: String) {
        // The parameter is sent as a string extra keyed by the command.
        context.sendBroadcast(Intent(apiAction).putExtra(command, parameter))
    }

    // The bundle is copied, so the caller may change it after the send.
    fun sendBundle(context: Context, command: String, bundle: Bundle) {
        context.sendBroadcast(Intent(apiAction).putExtra(command, Bundle(bundle)))
    }
}
