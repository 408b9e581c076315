/*
 * Robolectric tests of Unity Ads banners: a Banner callback records each event as text, and the
 * tests load banners directly through createBannerAd or through a placement stream, then compare
 * what was heard and what the network tracked.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import android.view.View
import com.unity3d.services.banners.BannerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val params = JSONObject("""{"placement_id": "top"}""")

    class Banner : BannerCallback() {
        val heard = ArrayList<String>()
        var view: View? = null

        override fun onAdLoaded(ad: View) {
            view = ad
            heard.add("loaded")
        }

        override fun onAdLoadFailed(reason: String) { heard.add("load failed: $reason") }
        override fun onAdClicked() { heard.add("clicked") }
    }

    /**
     * The tests read the result as soon as this returns, so they rely on loadBanner reporting
     * before returning.
     */
    private fun load(size: BannerSize, context: Context = activity, params: JSONObject = this.params,
                     adapter: UnityAdsAdapter = unityAdapter()) =
            Banner().also { adapter.createBannerAd(size).loadBanner(context, params, it) }

    @Test
    fun loadsUnityBannersAtTheirSizeAndReportsClicks() {
        for (size in listOf(BannerSize.BANNER, BannerSize.SMART_BANNER)) {
            val callback = load(size)
            val view = callback.view as BannerView
            // Triggers the click listener BannerView sets up, which reports onBannerClick and, via
            // the adapter, clicked.
            view.performClick()

            assertEquals(listOf(size.width, size.height), listOf(view.size.width, view.size.height))
            assertEquals(listOf("loaded", "clicked"), callback.heard)
        }
    }

    @Test
    fun failsWithoutActivityPlacementIdSupportedSizeOrUnity() {
        // Three causes, three reasons: the app context gives Internal error, params without
        // placement_id give Network error, and 300x250, neither BANNER nor SMART_BANNER, gives No
        // Ad found to show.
        assertEquals(listOf("load failed: Internal error"), load(BannerSize.BANNER, context = app).heard)
        assertEquals(listOf("load failed: Network error"), load(BannerSize.BANNER, params = JSONObject()).heard)
        assertEquals(listOf("load failed: No Ad found to show"), load(BannerSize(300, 250)).heard)

        // Without a game_id Unity never initializes and BannerView.load fails; the adapter is
        // expected to log Unity's reason but report the generic No Ad found to show.
        val unityFailed = load(BannerSize.BANNER, adapter = unityAdapter("{}"))
        assertEquals(listOf("load failed: No Ad found to show"), unityFailed.heard)
        assertTrue(logged("UnityAdsAdapter: Failed to load banner: Unity Ads is not initialized"))
    }

    @Test
    fun createStreamTracksFillAndNoFill() {
        for ((gameId, heard) in listOf(
                "1234" to "loaded", "" to "load failed: UNITYADS load failed: No Ad found to show")) {
            val adapter = unityAdapter(JSONObject().put("game_id", gameId).toString())
            val network = NetworkConfig("UNITYADS", params)
            val callback = Banner()
            // An empty game_id fails the same way, but the stream puts the network key in front
            // and reports later, hence the await.
            adapter.createStream<BannerCallback, Unit>(activity, "top", "BANNER", network, AdResponse(emptyList()),
                    callback, { adapter.createBannerAd(BannerSize.BANNER) }, {})
            await { callback.heard.isNotEmpty() }

            assertEquals(listOf(heard), callback.heard)
            assertEquals(listOf(if (gameId.isEmpty()) "no_fill" else "fill"), network.events.tracked)
        }
    }
}
