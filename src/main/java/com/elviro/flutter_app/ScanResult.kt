package com.elviro.flutter_app

/** One DataWedge scan as sent on the scan event channel. */
class ScanResult(val data: String, val labelType: String, val timestamp: String) {
    /**
     * These keys are what the receiving side reads, so renaming one breaks it.
     */
    fun toMap(): Map<String, String> = mapOf(
        "scanData" to data,
        "labelType" to labelType,
        "dateTime" to timestamp
    )
}
