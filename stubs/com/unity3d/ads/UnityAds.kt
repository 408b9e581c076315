// Stand-in for the Unity Ads 3.x SDK, which no registry serves; an ad service is not rebuilt here.
// It keeps only what the adapter calls: an ad is ready once initialize got a game id, and a shown ad
// reports to the listeners later, on the main thread. click and finish let a run act as the viewer.
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.unity3d.ads.mediation.IUnityAdsExtendedListener

object UnityAds {
    enum class PlacementState
    enum class FinishState { ERROR, SKIPPED, COMPLETED }
    enum class UnityAdsError
    enum class UnityAdsInitializationError { INVALID_ARGUMENT }

    private val listeners = LinkedHashSet<IUnityAdsExtendedListener>()
    private var initialized = false
    private var debug = false

    fun setDebugMode(debugMode: Boolean) {
        debug = debugMode
    }

    fun initialize(context: Context, gameId: String, listener: IUnityAdsInitializationListener) {
        initialized = gameId.isNotEmpty()
        if (initialized) listener.onInitializationComplete()
        else listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "game id is empty")
    }

    fun addListener(listener: IUnityAdsExtendedListener) {
        listeners.add(listener)
    }

    /**
     * Any placement is ready once initialized; in Unity Ads each placement is ready only once its
     * ad loads.
     */
    fun isReady(placementId: String) = initialized

    /**
     * Only posts the start event; Unity Ads shows the ad full screen.
     */
    fun show(activity: Activity, placementId: String) = report("start $placementId") {
        it.onUnityAdsStart(placementId)
    }

    fun click(placementId: String) = report("click $placementId") { it.onUnityAdsClick(placementId) }

    fun finish(placementId: String, result: FinishState) = report("finish $placementId $result") {
        it.onUnityAdsFinish(placementId, result)
    }

    private fun report(event: String, call: (IUnityAdsExtendedListener) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            if (debug) Log.d("UnityAds", event)
            listeners.toList().forEach(call)
        }
    }
}
