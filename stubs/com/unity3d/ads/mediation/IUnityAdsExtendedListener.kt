// Stand-in for the Unity Ads 3.x SDK (see UnityAds.kt): the listener of every placement's events.
package com.unity3d.ads.mediation

import com.unity3d.ads.UnityAds

interface IUnityAdsExtendedListener {
    fun onUnityAdsReady(placementId: String)
    fun onUnityAdsStart(placementId: String)
    fun onUnityAdsClick(placementId: String)
    fun onUnityAdsPlacementStateChanged(
            placementId: String, oldState: UnityAds.PlacementState, newState: UnityAds.PlacementState
    )
    fun onUnityAdsFinish(placementId: String, result: UnityAds.FinishState)
    fun onUnityAdsError(error: UnityAds.UnityAdsError, message: String)
}
