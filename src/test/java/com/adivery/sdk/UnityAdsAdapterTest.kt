/*
 * Tests of adapter behaviour outside loading: the SDK class probe, initialization with proxy,
 * consent and game id, errors for unsupported formats, and the placement id's source. BareAdapter
 * overrides only what NetworkAdapter requires, so it shows the defaults.
 */
package com.adivery.sdk

import android.content.Context
import com.adivery.mediation.UnityAdsURL
import com.unity3d.ads.UnityAds
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityAdsAdapterTest {

    /** An adapter that overrides nothing optional, as a new network's would start */
    class BareAdapter(className: String) : NetworkAdapter("BARE", className) {
        override fun initSdk() {}
        override fun setConsent(has: Boolean) {}
        override fun getPlacementId(id: String, network: NetworkConfig) = id
        /**
         * Returns the response it is given, so a test chooses what a stream sees.
         */
        override fun fetchAd(context: Context, adivery: Adivery, placementId: String, placementType: String,
                             adResponse: AdResponse?, rollout: Int) = AdFuture.supplyAsync { adResponse }
    }

    @Test
    fun probeFindsUnityAndMissesAMissingClass() {
        assertTrue(UnityAdsAdapter().isSdkAvailable())
        // A class name that cannot be loaded is expected to mean no SDK.
        assertFalse(BareAdapter("com.example.Missing").isSdkAvailable())
    }

    @Test
    fun initializeTurnsProxyOnCommitsConsentAndInitializesUnity() {
        // Reset first, so the true checked below can only come from local being "true".
        UnityAdsURL.useProxy = false
        val adapter = UnityAdsAdapter()
        // Consent set before initialize is expected to be committed during it; afterwards
        // setConsent commits at once.
        adapter.setConsent(false)
        adapter.initialize(Adivery(app), JSONObject("""{"local": "true", "game_id": "1234"}"""), true)

        assertTrue(UnityAdsURL.useProxy)
        assertEquals("false", metaData("gdpr.consent"))
        adapter.setConsent(true)
        assertEquals("true", metaData("gdpr.consent"))
        assertTrue(logged("UnityAds initialization completed."))
        // Readiness here depends only on initialization having had a game id.
        assertTrue(UnityAds.isReady("video"))
    }

    @Test
    fun initializeGoesOnWithoutLocalOrGameId() {
        UnityAdsURL.useProxy = true
        unityAdapter("""{"local": "false"}""")
        assertFalse(UnityAdsURL.useProxy)

        // Without local, initialize logs an error and goes on; without game_id Unity fails with
        // INVALID_ARGUMENT and nothing is ready.
        unityAdapter("{}")
        assertTrue(logged("error activating proxy"))
        assertNull(metaData("gdpr.consent"))
        assertTrue(logged("UnityAds initialization failed with code INVALID_ARGUMENT: game id is empty"))
        assertFalse(UnityAds.isReady("video"))
    }

    @Test
    fun unsupportedFormatsNameTheAdapterAndFormat() {
        // The message names the adapter key and the format.
        val unity = assertThrows(UnsupportedAdException::class.java) { UnityAdsAdapter().createNativeAd() }
        assertEquals("UNITYADS adapter does not support native", unity.message)

        val bare = BareAdapter("java.lang.String")
        // BareAdapter's defaults throw for banner and both full-screen formats.
        listOf<Pair<String, () -> Any>>(
                "banner" to { bare.createBannerAd(BannerSize.BANNER) },
                "static interstitial" to { bare.createInterstitialAd() },
                "rewarded interstitial" to { bare.createRewardedAd() }
        ).forEach { (format, create) ->
            val e = assertThrows(UnsupportedAdException::class.java) { create() }
            assertEquals("BARE adapter does not support $format", e.message)
        }
    }

    @Test
    fun placementIdComesFromTheNetworkParams() {
        val adapter = UnityAdsAdapter()
        assertEquals("video", adapter.getPlacementId("p", NetworkConfig("UNITYADS", JSONObject("""{"placement_id": "video"}"""))))
        // A missing placement_id throws JSONException; no fallback id is used.
        assertThrows(JSONException::class.java) { adapter.getPlacementId("p", NetworkConfig("UNITYADS", JSONObject())) }
    }
}
