// Stand-in for the Unity Ads 3.x SDK (see UnityAds.kt): a plain view that loads once Unity Ads is
// initialized and reports a click on it to its listener.
package com.unity3d.services.banners

import android.app.Activity
import android.widget.FrameLayout
import com.unity3d.ads.UnityAds

class BannerView(
        activity: Activity,
        private val placementId: String,
        val size: UnityBannerSize
) : FrameLayout(activity) {
    private var listener: IListener? = null

    init {
        setOnClickListener { listener?.onBannerClick(this) }
    }

    fun setListener(listener: IListener) {
        this.listener = listener
    }

    /**
     * Reports at once without an ad request; Unity Ads fetches a banner over the network first.
     */
    fun load() {
        if (UnityAds.isReady(placementId)) listener?.onBannerLoaded(this)
        else listener?.onBannerFailedToLoad(this, BannerErrorInfo("Unity Ads is not initialized"))
    }

    interface IListener {
        fun onBannerLoaded(bannerAdView: BannerView?)
        fun onBannerClick(bannerView: BannerView?)
        fun onBannerFailedToLoad(bannerView: BannerView?, bannerErrorInfo: BannerErrorInfo?)
        fun onBannerLeftApplication(bannerView: BannerView?)
    }
}
