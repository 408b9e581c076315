/*
 * Supplies empty defaults for the failure and click callbacks and adds an overridable completion
 * hook.
 */
package com.adivery.sdk

open class DefaultAdListener : AdCallback() {
    override fun onAdLoadFailed(reason: String) {}
    override fun onAdShowFailed(reason: String) {}
    override fun onAdClicked() {}
    open fun onAdComplete() {}
}
