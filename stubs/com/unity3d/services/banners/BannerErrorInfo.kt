// Stand-in for the Unity Ads 3.x SDK (see UnityAds.kt): why a banner failed to load.
package com.unity3d.services.banners

class BannerErrorInfo(val errorMessage: String)
