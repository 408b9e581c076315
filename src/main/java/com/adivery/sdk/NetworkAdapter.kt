/*
 * Base for one ad network adapter. initialize stores the Adivery instance, params, application and
 * debug flag and then calls initSdk, so the lateinit fields must not be read before it runs.
 * createStream registers one PlacementLoader per placement and skips ids that are already present.
 * It then starts a FetchingLoader, which asks fetchAd for a response, builds the network's loader
 * through unifiedCreator and runs it on the UI thread. removePlacement destroys a loader and drops
 * it by its network placement id. Each create*Ad method throws UnsupportedAdException unless a
 * subclass overrides it.
 */
package com.adivery.sdk

import android.app.Application
import android.content.Context
import org.json.JSONObject

/**
 * Base adapter for an ad network that ignores repeated loads of the same placement
 */
abstract class NetworkAdapter(
        val key: String,
        private val className: String
) {

    /**
     * Registered placements, each pairing the Adivery placement id, the network's placement id,
     * the config and the loader; only createStream adds entries and only removePlacement removes
     * them.
     */
    private val loaders = ArrayList<PlacementLoader<AdReadyCallback>>()
    lateinit var adivery: Adivery
    lateinit var params: JSONObject
        private set
    lateinit var application: Application
        private set
    var debug: Boolean = false
        private set

    /**
     * Whether the required classes for this adapter are defined or not
     */
    open fun isSdkAvailable(): Boolean {
        // Probing by name lets the adapter be skipped when the provider SDK is absent; only
        // ClassNotFoundException is caught, so other errors from loading the class propagate.
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * Things being called when provider sdk must initialize
     */
    abstract fun initSdk()

    /**
     * Things being called when provider sdk must know consent or not
     */
    abstract fun setConsent(has: Boolean)


    /**
     * Placement id that the network uses for the given placement
     */
    abstract fun getPlacementId(id: String, network: NetworkConfig): String

    /**
     * Each provider SDK must implement how to make a request
     */
    abstract fun fetchAd(
            context: Context,
            adivery: Adivery,
            placementId: String,
            placementType: String,
            adResponse: AdResponse?,
            rollout: Int
    ): AdFuture<AdResponse>

    /**
     * Unsupported formats fail fast with a message naming the key, e.g. UnityAdsAdapter does not
     * override createNativeAd, so it throws "UNITYADS adapter does not support native".
     */
    open fun createBannerAd(bannerSize: BannerSize): BannerFactory {
        throw UnsupportedAdException("$key adapter does not support banner")
    }

    open fun createInterstitialAd(): InterstitialFactory {
        throw UnsupportedAdException("$key adapter does not support static interstitial")
    }

    open fun createRewardedAd(): RewardedInterstitialFactory {
        throw UnsupportedAdException("$key adapter does not support rewarded interstitial")
    }

    open fun createNativeAd(): NativeAdFactory {
        throw UnsupportedAdException("$key adapter does not support native")
    }

    /**
     * Stores the given state and initializes the provider SDK
     */
    fun initialize(adivery: Adivery, params: JSONObject, debug: Boolean) {
        // The fields are assigned before initSdk because implementations read them there;
        // UnityAdsAdapter.initSdk, for example, uses params, application and debug.
        this.adivery = adivery
        this.params = params
        this.application = adivery.application
        this.debug = debug
        initSdk()
    }

    fun removePlacement(placementId: String) {
        // Matches on the network placement id only, unlike findPlacement, and destroys and removes
        // only the first match.
        loaders.find { it.networkPlacementId == placementId }?.let {
            it.loader.destroy()
            loaders.remove(it)
        }
    }

    /**
     * Looks the placement up by its id first and by the network's placement id second
     */
    fun findPlacement(placementId: String): PlacementLoader<AdReadyCallback>? {
        return loaders.find { it.placementId == placementId }
                ?: loaders.find { it.networkPlacementId == placementId }
    }

    /**
     * Triggers an ad request to the provider service and creates/store the service/wrapper
     */
    fun <T : AdCallback, S> createStream(
            context: Context,
            placementId: String,
            placementType: String,
            network: NetworkConfig,
            response: AdResponse,
            callback: T,
            unifiedCreator: () -> AdLoaderFactory<T>?,
            consumer: (Context) -> Unit,
            count: Int = 1,
            allowLoad: Boolean = true
    ) {
        // A repeated request for a placement already registered under either id returns at once,
        // keeping the existing loader and callback.
        if (findPlacement(placementId) != null) return
        val loader = FetchingLoader(
                callback,
                this,
                context,
                placementId,
                placementType,
                response,
                count,
                unifiedCreator,
                network,
                consumer,
                allowLoad
        )
        // The entry is added before start so that lookups during loading already see it; if
        // getPlacementId throws, nothing is added and the loader never starts.
        loaders.add(
                PlacementLoader(
                        placementId,
                        getPlacementId(placementId, network),
                        network,
                        loader
                )
        )
        loader.start()
    }

    /**
     * AdRequest for one placement. load fetches a response, builds the network loader and reports
     * through callback; show runs consumer and then onShown. The response given at creation is
     * used for the first fetch only.
     */
    class FetchingLoader<T : AdCallback>(
            private val callback: T,
            private val adapter: NetworkAdapter,
            private val context: Context,
            private val placementId: String,
            private val placementType: String,
            private var responseCache: AdResponse?,
            private val count: Int,
            private val unifiedCreator: () -> AdLoaderFactory<T>?,
            private val network: NetworkConfig,
            private val consumer: (Context) -> Unit,
            allowLoad: Boolean
    ) : AdRequest(allowLoad) {

        /**
         * Held in a field so that every load registers the same listener object, which passes the
         * ready ad to onAdLoaded.
         */
        private val readyListener: ((AdReadyCallback) -> Unit) = {
            onAdLoaded(it)
        }

        override fun createNoOp(): AdFuture<Void> = AdFuture.runAsync { }

        override fun load(): AdFuture<Void> {
            // Registered before fetching, so an ad the network loader reports through the callback
            // reaches onAdLoaded.
            callback.addOnAdLoadListener(readyListener)
            return adapter.fetchAd(
                    context,
                    adapter.adivery,
                    placementId,
                    placementType,
                    responseCache,
                    count
            ).thenAcceptAsync {
                // Cleared after the first fetch, so later loads pass null to fetchAd instead of
                // reusing the initial response.
                responseCache = null
                // Params from the response entry whose key matches this network override the
                // configured ones; a null response or no matching key falls back to
                // network.params.
                val cfg = it?.networks?.find { adConfig -> adConfig?.key == network.key }?.params
                // When unifiedCreator returns null, no loader is made, so nothing is loaded and
                // the callback hears nothing.
                val loader = unifiedCreator()
                        ?.createLoader(
                                context,
                                cfg ?: network.params,
                                callback
                        )
                // The fetch continuation runs asynchronously, but the network loader is started on
                // the UI thread.
                onUiThread {
                    loader?.load(object : AdLoader.AdLoaderCallbacks {
                        // Tracks no_fill and reports the reason prefixed with the adapter key,
                        // e.g. key UNITYADS and reason "timeout" give "UNITYADS load failed:
                        // timeout", then calls onFetchError.
                        override fun onFailure(reason: String) {
                            network.events.trackEvent("no_fill")
                            callback.onAdLoadFailed("${adapter.key} load failed: $reason")
                            onFetchError()
                        }

                        // Success only tracks fill; the ad itself arrives through readyListener.
                        override fun onSuccess() {
                            network.events.trackEvent("fill")
                        }
                    })
                }
            }
        }

        override fun show(context: Context) {
            // onShown is called as soon as consumer returns, whether or not consumer displayed
            // anything.
            consumer(context)
            onShown()
        }

        /**
         * Ready only while loadedAd is non-null, compared by identity.
         */
        override fun isReady() = loadedAd !== null
        override fun onShowFailed(reason: String) = callback.onAdShowFailed(reason)
    }
}
