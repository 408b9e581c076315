/*
 * Writes debug, info and error messages to Logcat under one tag; exception also logs the
 * throwable's stack trace.
 */
package com.adivery.sdk

import android.util.Log

object Logger {
    private const val TAG = "AdSdk"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }

    fun exception(message: String, th: Throwable) {
        Log.e(TAG, message, th)
    }
}
