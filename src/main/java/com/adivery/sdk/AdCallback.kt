/*
 * Declares the callbacks an app gives for each ad format: the full-screen and banner ones add
 * load, show and close events to AdCallback's failure and click events.
 */
package com.adivery.sdk

import android.view.View

/**
 * Events of one ad request. Listeners added with addOnAdLoadListener hear each ad that gets ready.
 */
abstract class AdCallback {
    /**
     * Keeps insertion order and drops a listener instance added twice, so each is told once, in
     * the order added.
     */
    private val loadListeners = LinkedHashSet<(AdReadyCallback) -> Unit>()

    abstract fun onAdLoadFailed(reason: String)
    abstract fun onAdShowFailed(reason: String)
    abstract fun onAdClicked()

    fun addOnAdLoadListener(listener: (AdReadyCallback) -> Unit) {
        loadListeners.add(listener)
    }

    internal fun notifyAdLoaded(ad: AdReadyCallback) = loadListeners.forEach { it(ad) }
}

/**
 * A loaded full-screen ad
 */
interface AdReadyCallback {
    fun show()
}

abstract class ShowCallback : DefaultAdListener() {
    open fun onAdLoaded(ad: AdReadyCallback) {}
    open fun onAdShown() {}
}

open class CompletionCallback : ShowCallback() {
    open fun onAdClosed() {}
}

open class RewardedCallback : ShowCallback() {
    open fun onAdClosed(isRewarded: Boolean) {}
}

open class BannerCallback : DefaultAdListener() {
    open fun onAdLoaded(ad: View) {}
}
