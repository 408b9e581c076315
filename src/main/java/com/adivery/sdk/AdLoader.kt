/*
 * Turns a network's own load call into an AdLoader. Each factory's createLoader wraps the app's
 * callback in a new one per load: the load's success or failure goes to the loader's
 * AdLoaderCallbacks, while show, click and close events pass straight to the app. Nothing loads
 * until AdLoader.load runs.
 */
package com.adivery.sdk

import android.content.Context
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject

/**
 * One load of a network's ad, reporting its outcome to the callbacks
 */
fun interface AdLoader {
    fun load(callbacks: AdLoaderCallbacks)

    interface AdLoaderCallbacks {
        fun onFailure(reason: String)
        fun onSuccess()
    }
}

/**
 * Makes the loader of a format. The network gets a callback that passes the load's outcome to the
 * loader's callbacks and every other event to the app's callback.
 */
interface AdLoaderFactory<in T : AdCallback> {
    fun createLoader(context: Context, params: JSONObject, callback: T): AdLoader
}

interface InterstitialFactory : AdLoaderFactory<CompletionCallback> {
    fun loadAd(context: Context, params: JSONObject, callback: CompletionCallback)

    /**
     * The lambda's parameter is the loader's callbacks; a load failure goes only to them, never to
     * the app's onAdLoadFailed.
     */
    override fun createLoader(context: Context, params: JSONObject, callback: CompletionCallback) =
            AdLoader { result ->
                loadAd(context, params, object : CompletionCallback() {
                    override fun onAdLoaded(ad: AdReadyCallback) = callback.loaded(ad, result)
                    override fun onAdLoadFailed(reason: String) = result.onFailure(reason)
                    override fun onAdShown() = callback.onAdShown()
                    override fun onAdClicked() = callback.onAdClicked()
                    override fun onAdShowFailed(reason: String) = callback.onAdShowFailed(reason)
                    override fun onAdClosed() = callback.onAdClosed()
                })
            }
}

interface RewardedInterstitialFactory : AdLoaderFactory<RewardedCallback> {
    fun loadAd(context: Context, params: JSONObject, callback: RewardedCallback)

    /**
     * Routes events as the interstitial loader does, passing the rewarded flag through on close.
     */
    override fun createLoader(context: Context, params: JSONObject, callback: RewardedCallback) =
            AdLoader { result ->
                loadAd(context, params, object : RewardedCallback() {
                    override fun onAdLoaded(ad: AdReadyCallback) = callback.loaded(ad, result)
                    override fun onAdLoadFailed(reason: String) = result.onFailure(reason)
                    override fun onAdShown() = callback.onAdShown()
                    override fun onAdClicked() = callback.onAdClicked()
                    override fun onAdShowFailed(reason: String) = callback.onAdShowFailed(reason)
                    override fun onAdClosed(isRewarded: Boolean) = callback.onAdClosed(isRewarded)
                })
            }
}

/**
 * Listeners from addOnAdLoadListener hear the ad first, then the callback's onAdLoaded, and only
 * then the loader gets onSuccess, so whatever onSuccess starts finds the app already told.
 */
private fun ShowCallback.loaded(ad: AdReadyCallback, result: AdLoader.AdLoaderCallbacks) {
    notifyAdLoaded(ad)
    onAdLoaded(ad)
    result.onSuccess()
}

abstract class BannerFactory : AdLoaderFactory<BannerCallback> {
    abstract fun loadBanner(context: Context, params: JSONObject, callback: BannerCallback)

    /**
     * Unlike the full-screen loaders, the ready view goes only to onAdLoaded; listeners added with
     * addOnAdLoadListener never hear it.
     */
    override fun createLoader(context: Context, params: JSONObject, callback: BannerCallback) =
            AdLoader { result ->
                loadBanner(context, params, object : BannerCallback() {
                    override fun onAdLoaded(ad: View) {
                        callback.onAdLoaded(ad)
                        // The app hears the view before the loader hears success.
                        result.onSuccess()
                    }

                    override fun onAdLoadFailed(reason: String) = result.onFailure(reason)
                    override fun onAdClicked() = callback.onAdClicked()
                })
            }
}

interface NativeAdFactory

/**
 * A banner's width and height in dp; SMART_BANNER spans the width of its container.
 */
class BannerSize(val width: Int, val height: Int) {
    companion object {
        val BANNER = BannerSize(320, 50)
        /**
         * The width holds MATCH_PARENT (-1), a layout flag rather than dp, so code using the width
         * as a size must check for it.
         */
        val SMART_BANNER = BannerSize(ViewGroup.LayoutParams.MATCH_PARENT, 50)
    }
}

/**
 * Unchecked; tests expect messages like "UNITYADS adapter does not support native".
 */
class UnsupportedAdException(message: String) : RuntimeException(message)
