/*
 * Subclasses do the loading and showing, while this base keeps the ready ad between them; after
 * destroy it drops new ads and onShown stops reloading.
 */
package com.adivery.sdk

import android.content.Context

/**
 * A stream of ads for one placement: it loads an ad, holds it until shown, then loads the next.
 */
abstract class AdRequest(private val allowLoad: Boolean) {
    var loadedAd: AdReadyCallback? = null
        private set
    private var destroyed = false

    abstract fun load(): AdFuture<Void>
    abstract fun createNoOp(): AdFuture<Void>
    abstract fun isReady(): Boolean
    abstract fun show(context: Context)
    abstract fun onShowFailed(reason: String)

    /**
     * When loading is not allowed, createNoOp supplies the future instead, so callers always get
     * one to chain.
     */
    fun start(): AdFuture<Void> = if (allowLoad) load() else createNoOp()

    fun onAdLoaded(ad: AdReadyCallback) {
        if (!destroyed) loadedAd = ad
    }

    fun onShown() {
        loadedAd = null
        if (!destroyed) start()
    }

    fun onFetchError() {
        loadedAd = null
    }

    fun destroy() {
        destroyed = true
        loadedAd = null
    }
}

class PlacementLoader<T>(
        val placementId: String,
        val networkPlacementId: String,
        val network: NetworkConfig,
        val loader: AdRequest
)
