// Stand-in for the Unity Ads 3.x SDK (see UnityAds.kt): the listener of initialize.
package com.unity3d.ads

interface IUnityAdsInitializationListener {
    fun onInitializationComplete()
    fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String)
}
