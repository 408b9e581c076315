/*
 * Helpers shared by the Robolectric tests: an initialized Unity adapter, a wait on the main
 * looper, and reads of the log and of Unity's stored metadata.
 */
package com.adivery.sdk

import android.content.Context
import android.os.Looper
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

val app get() = RuntimeEnvironment.getApplication()

/** Initializes a Unity Ads adapter as the SDK does, with the given params */
fun unityAdapter(params: String = """{"game_id": "1234"}"""): UnityAdsAdapter =
        UnityAdsAdapter().apply { initialize(Adivery(app), JSONObject(params), false) }

/** Runs the main looper until the condition holds, while background work goes on */
fun await(condition: () -> Boolean) {
    // Five seconds, after which check throws IllegalStateException with timed out.
    val end = System.currentTimeMillis() + 5000
    while (true) {
        // Runs the main looper's queued tasks, such as posted UnityAds events, while the sleep
        // lets background work progress.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}

fun logged(message: String) = ShadowLog.getLogs().any { it.msg == message }

fun metaData(key: String) =
        app.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE).getString(key, null)
