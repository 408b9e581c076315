// Stand-in for the Unity Ads 3.x SDK (see UnityAds.kt): commit keeps what was set in the
// "unityads-metadata" shared preferences, as text.
package com.unity3d.ads.metadata

import android.content.Context

class MetaData(private val context: Context) {
    private val entries = HashMap<String, Any>()

    fun set(key: String, value: Any) {
        entries[key] = value
    }

    fun commit() {
        val editor = context.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE).edit()
        entries.forEach { (key, value) -> editor.putString(key, value.toString()) }
        editor.apply()
    }
}
