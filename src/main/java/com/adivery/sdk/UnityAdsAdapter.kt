/*
 * Connects Unity Ads to the mediation layer. initSdk sets a proxy flag from params, sends stored
 * consent through MetaData, initializes Unity with the game id and adds a single listener. That
 * listener routes start, click and finish events to the callback stored under each Unity placement
 * id. For interstitial and rewarded ads, fetchAd yields a null response and loadAd only checks
 * whether Unity already has the placement ready. Showing stores the callback in placements, and
 * the finish event reports the close and removes it; banners use a Unity BannerView instead.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import android.os.Build
import com.adivery.mediation.UnityAdsURL
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.mediation.IUnityAdsExtendedListener
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class UnityAdsAdapter : NetworkAdapter(key = "UNITYADS", className = "com.unity3d.ads.UnityAds") {
    /**
     * Callbacks keyed by Unity placement id for ads being shown. putAd adds one after
     * UnityAds.show and onUnityAdsFinish removes it; showing the same placement again replaces the
     * earlier callback.
     */
    private val placements = HashMap<String, ShowCallback>()

    /** The user's consent as setConsent last gave it, and Unity's metadata once initSdk made it */
    private var consent: Boolean? = null
    private var metaData: MetaData? = null

    override fun initSdk() {
        Logger.debug("Unity initialize called")
        // The MetaData is kept so that setConsent after init can commit consent directly.
        val metaData = MetaData(application).also { this.metaData = it }
        try {
            // Any failure reading local is logged and leaves useProxy unchanged; only a value
            // equal to "true" turns the proxy on.
            val active = params.getString("local") == "true"
            Logger.debug(params["local"].toString())
            UnityAdsURL.useProxy = active
        } catch (th: Throwable) {
            Logger.exception("error activating proxy", th)
        }
        // Consent given before init is applied here; if none was given, no gdpr.consent entry is
        // set.
        consent?.let { metaData.set("gdpr.consent", it) }
        metaData.commit()
        val gameId = params.optString("game_id")
        UnityAds.setDebugMode(debug)
        UnityAds.initialize(application, gameId, UnityInitListener())
        // One listener serves every placement; events for an id with no stored callback do nothing
        // because getAd returns null.
        UnityAds.addListener(object : IUnityAdsExtendedListener {
            override fun onUnityAdsReady(placementId: String) {
                Logger.debug("unity ad ready")
            }

            override fun onUnityAdsStart(placementId: String) {
                getAd(placementId)?.apply { onAdShown() }
            }

            override fun onUnityAdsClick(placementId: String) {
                getAd(placementId)?.apply { onAdClicked() }
            }

            override fun onUnityAdsPlacementStateChanged(
                    placementId: String, oldState: UnityAds.PlacementState,
                    newState: UnityAds.PlacementState
            ) {
            }

            override fun onUnityAdsFinish(placementId: String, result: UnityAds.FinishState) {
                val callback = getAd(placementId)
                Logger.debug("unity ads finish called")
                // COMPLETED closes a rewarded ad with true and tracks complete, or closes a
                // completion ad; ERROR reports a show failure; any other state closes with no
                // reward. The callback is removed in each case, so later events for that id are
                // ignored.
                when {
                    callback != null -> {
                        when {
                            UnityAds.FinishState.COMPLETED == result -> {
                                when (callback) {
                                    is RewardedCallback -> {
                                        callback.onAdClosed(true)
                                        // The Unity id is found here as the network placement id
                                        // that getPlacementId stored in createStream.
                                        findPlacement(placementId)?.network?.events?.trackEvent("complete")
                                    }
                                    is CompletionCallback -> callback.onAdClosed()
                                }
                            }
                            UnityAds.FinishState.ERROR == result -> callback.onAdShowFailed("Internal error")
                            callback is CompletionCallback -> callback.onAdClosed()
                            callback is RewardedCallback -> callback.onAdClosed(false)
                        }
                        removeAd(placementId)
                    }
                }
            }

            override fun onUnityAdsError(error: UnityAds.UnityAdsError, message: String) {
                Logger.error(String.format("UnityAds error with code %s. %s", error, message))
            }
        })
    }

    private fun getAd(placementId: String) = placements[placementId]

    private fun putAd(placementId: String, callback: ShowCallback) {
        placements[placementId] = callback
    }

    private fun removeAd(placementId: String) {
        placements.remove(placementId)
    }

    /**
     * Banner events go through UnityBannerListener rather than the placements map.
     */
    override fun createBannerAd(bannerSize: BannerSize) = UnityBannerFactory(bannerSize)

    /**
     * Rewarded and interstitial both go through showAd and differ only in the callback type the
     * finish event sees.
     */
    override fun createRewardedAd() = object : RewardedInterstitialFactory {
        override fun loadAd(context: Context, params: JSONObject, callback: RewardedCallback) {
            showAd(context, params, callback)
        }
    }

    override fun createInterstitialAd() = object : InterstitialFactory {
        override fun loadAd(context: Context, params: JSONObject, callback: CompletionCallback) {
            showAd(context, params, callback)
        }
    }

    /**
     * Requires API level 19 or higher as well as the Unity class; the version check runs first.
     */
    override fun isSdkAvailable() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && super.isSdkAvailable()

    /**
     * Sent to Unity at once after initSdk; before it, initSdk sends the value.
     */
    override fun setConsent(consent: Boolean) {
        this.consent = consent
        metaData?.run { set("gdpr.consent", consent); commit() }
    }

    /**
     * getString throws JSONException when placement_id is absent, which stops createStream before
     * the placement is registered.
     */
    override fun getPlacementId(id: String, network: NetworkConfig)
            = network.params.getString("placement_id")

    private fun showAd(context: Context, params: JSONObject, callback: ShowCallback) {
        var placementId = ""
        // A missing placement_id fails the load at once without contacting Unity.
        try {
            placementId = params.getString("placement_id")
        } catch (e: JSONException) {
            Logger.error("UnityAdsAdapter: Failed to get placement_id from ad response params")
            return callback.onAdLoadFailed("UnityAds: Failed to get placement_id from ad response params")
        }
        // Unity loads ads itself, so this only checks readiness, and a placement that isn't ready
        // counts as no fill.
        if (!UnityAds.isReady(placementId)) {
            return callback.onAdLoadFailed("No Ad found to show").also {
                Logger.debug("unity ads no fill error")
            }
        }
        // The ready ad is handed back at once; the real show happens later, when show() is called.
        callback.onAdLoaded(object : AdReadyCallback {
            override fun show() {
                // Without a tracked activity and without an Activity context, show returns and no
                // callback fires.
                val activity = getActivity(context)
                if (activity == null) {
                    Logger.error("UnityAdapter: The provided context must be instance of activity")
                    return
                }
                // Readiness is checked again because it can change between load and show; storing
                // the callback lets the start, click and finish events reach it.
                if (UnityAds.isReady(placementId)) {
                    UnityAds.show(activity, placementId)
                    putAd(placementId, callback)
                } else callback.onAdShowFailed("No Ad found to show")
            }
        })
    }

    /**
     * Always completes with a null response, so FetchingLoader builds its loader from
     * network.params.
     */
    override fun fetchAd(
            context: Context,
            adivery: Adivery,
            placementId: String,
            placementType: String,
            adResponse: AdResponse?,
            rollout: Int
    ): AdFuture<AdResponse> =
            AdFuture.supplyAsync { emptyResponse() }

    private fun emptyResponse(): AdResponse? {
        return null
    }

    private fun getActivity(context: Context): Activity? {
        // Prefers the tracked current activity, then the context if it is an Activity, otherwise
        // returns null.
        var activity: Activity? = adivery.activityTracker.currentActivity
        if (activity == null) {
            if (context is Activity) activity = context
            else return null
        }
        return activity
    }

    class UnityBannerFactory(private val bannerSize: BannerSize) : BannerFactory() {
        override fun loadBanner(
                context: Context,
                params: JSONObject,
                callback: BannerCallback
        ) {
            // BannerView needs an Activity, so any other context fails with a generic error.
            if (context !is Activity) {
                Logger.debug("UnityAdsAdapter: Banner ads require passing an Activity as Context parameter")
                callback.onAdLoadFailed("Internal error")
                return
            }
            val placementId: String = try {
                params.getString("placement_id")
            } catch (e: JSONException) {
                Logger.error("UnityAdsAdapter: Failed to get placement_id from ad response params")
                return callback.onAdLoadFailed("Network error")
            }
            // Only SMART_BANNER and BANNER map to a Unity banner, sized from their width and
            // height; every other size reports no fill.
            if (bannerSize == BannerSize.SMART_BANNER || bannerSize == BannerSize.BANNER) {
                val view = BannerView(
                        context,
                        placementId, UnityBannerSize(bannerSize.width, bannerSize.height)
                )
                // The listener is attached before load so that the load result is delivered to
                // callback.
                view.setListener(
                        UnityBannerListener(callback))
                view.load()
            } else callback.onAdLoadFailed("No Ad found to show")
        }

        class UnityBannerListener(private val callback: BannerCallback) :
                BannerView.IListener {
            override fun onBannerLoaded(bannerAdView: BannerView?) {
                // A null view is ignored, so the callback then hears neither success nor failure.
                if (null != bannerAdView) {
                    callback.onAdLoaded(bannerAdView)
                }
            }
            override fun onBannerLeftApplication(bannerView: BannerView?) {}

            override fun onBannerClick(bannerView: BannerView?) {
                callback.onAdClicked()
            }

            override fun onBannerFailedToLoad(
                    bannerView: BannerView?,
                    bannerErrorInfo: BannerErrorInfo?
            ) {
                // Unity's message, or "Unknown reason" when none is given, goes only to the log;
                // the callback gets a fixed message.
                Logger.error(String.format(
                        "UnityAdsAdapter: Failed to load banner: %s",
                        if (bannerErrorInfo != null) bannerErrorInfo.errorMessage else "Unknown reason"
                ))
                callback.onAdLoadFailed("No Ad found to show")
            }
        }
    }

    /**
     * Only logs the outcome; loads do not wait for initialization to finish.
     */
    internal class UnityInitListener : IUnityAdsInitializationListener {
        override fun onInitializationComplete() {
            Logger.info("UnityAds initialization completed.")
        }

        override fun onInitializationFailed(
                error: UnityAds.UnityAdsInitializationError,
                message: String
        ) {
            Logger.info(String.format(
                    "UnityAds initialization failed with code %s: %s",
                    error,
                    message
            ))
        }
    }
}
