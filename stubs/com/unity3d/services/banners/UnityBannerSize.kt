// Stand-in for the Unity Ads 3.x SDK (see UnityAds.kt): a banner's size, in dp.
package com.unity3d.services.banners

class UnityBannerSize(val width: Int, val height: Int)
