/*
 * Robolectric tests of Unity Ads interstitial and rewarded ads run through placement streams:
 * stream sets one up with createStream, Interstitial records each event as text, and
 * UnityAds.click and finish let a test act as the viewer. Loads finish in the background and Unity
 * events come through the main looper, so each test waits with await before asserting.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAds.FinishState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FullScreenAdTest {
    private var adapter = unityAdapter()
    private val activityController = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = activityController.get()

    class Interstitial : CompletionCallback() {
        val heard = ArrayList<String>()
        var ad: AdReadyCallback? = null

        override fun onAdLoaded(ad: AdReadyCallback) {
            this.ad = ad
            heard.add("loaded")
        }

        override fun onAdLoadFailed(reason: String) { heard.add("load failed: $reason") }
        override fun onAdShown() { heard.add("shown") }
        override fun onAdClicked() { heard.add("clicked") }
        override fun onAdShowFailed(reason: String) { heard.add("show failed: $reason") }
        override fun onAdClosed() { heard.add("closed") }
    }

    private fun network(placementId: String = "video") =
            NetworkConfig("UNITYADS", JSONObject().put("placement_id", placementId))

    private fun <T : AdCallback> stream(
            callback: T, factory: () -> AdLoaderFactory<T>, id: String = "video", network: NetworkConfig = network(),
            on: NetworkAdapter = adapter, response: AdResponse = AdResponse(emptyList()), context: Context = activity
    ) = on.createStream<T, Unit>(context, id, "INTERSTITIAL", network, response, callback, factory,
            { on.findPlacement(id)!!.loader.loadedAd!!.show() })

    private fun loader(id: String = "video") = adapter.findPlacement(id)!!.loader

    @Test
    fun loadsAnInterstitialOnceAndTracksFill() {
        val network = network()
        val callback = Interstitial()
        stream(callback, { adapter.createInterstitialAd() }, network = network)
        await { loader().isReady() }

        // One load gives one loaded event and one fill: no further load starts while an ad is
        // held.
        assertEquals(listOf("loaded"), callback.heard)
        assertEquals(listOf("fill"), network.events.tracked)
    }

    @Test
    fun noFillTracksAndReportsOneFailure() {
        adapter = unityAdapter("{}")
        val network = network()
        val callback = Interstitial()
        stream(callback, { adapter.createInterstitialAd() }, network = network)
        await { callback.heard.isNotEmpty() }

        // The failure reaches onAdLoadFailed once, with the network key and load failed in front,
        // and the stream holds no ad afterwards.
        assertEquals(listOf("load failed: UNITYADS load failed: No Ad found to show"), callback.heard)
        assertEquals(listOf("no_fill"), network.events.tracked)
        assertFalse(loader().isReady())
    }

    @Test
    fun aResponseEntryOfTheNetworkOverridesItsParams() {
        // BareAdapter's fetchAd returns the response it is given, so this one reaches the stream.
        val bare = UnityAdsAdapterTest.BareAdapter("java.lang.String")
        bare.initialize(Adivery(app), JSONObject(), false)
        val callback = Interstitial()
        // Its UNITYADS entry has empty params, which are expected to replace network()'s
        // placement_id, so Unity's factory finds none; the failure carries BARE, the key of the
        // adapter streaming.
        val response = AdResponse(listOf(NetworkConfig("UNITYADS", JSONObject())))
        stream(callback, { adapter.createInterstitialAd() }, on = bare, response = response)
        await { callback.heard.isNotEmpty() }

        assertEquals(listOf("load failed: BARE load failed: UnityAds: Failed to get placement_id from ad response params"),
                callback.heard)
    }

    @Test
    fun aPlacementAlreadyHeldUnderEitherIdIsNotRequestedAgain() {
        stream(Interstitial(), { adapter.createInterstitialAd() }, id = "inter")
        val held = adapter.findPlacement("inter")
        val again = Interstitial()
        // Same placement id with another network placement: the held placement wins and other is
        // never registered.
        stream(again, { adapter.createInterstitialAd() }, id = "inter", network = network("other"))
        // video is the held placement's network id, so this is not requested either.
        stream(again, { adapter.createInterstitialAd() }, id = "video")
        await { loader("inter").isReady() }

        assertTrue(held === adapter.findPlacement("inter"))
        assertNull(adapter.findPlacement("other"))
        assertEquals(emptyList<String>(), again.heard)
    }

    @Test
    fun interstitialShowsOnTheCurrentActivityThenTheStreamLoadsAgain() {
        val callback = Interstitial()
        stream(callback, { adapter.createInterstitialAd() }, context = app)
        await { loader().isReady() }

        loader().show(activity)
        // Showing gives up the held ad, so the stream is not ready until it loads the next.
        assertFalse(loader().isReady())
        UnityAds.click("video")
        UnityAds.finish("video", FinishState.COMPLETED)
        // A second finish of the same ad is expected to be ignored, so closed is heard once.
        UnityAds.finish("video", FinishState.COMPLETED)
        await { loader().isReady() }

        assertEquals(listOf("shown", "clicked", "closed"), callback.heard.filter { it != "loaded" })
        assertEquals(2, callback.heard.count { it == "loaded" })
    }

    private fun loadDirectly(context: Context) = Interstitial().also {
        adapter.createInterstitialAd().loadAd(context, JSONObject("""{"placement_id": "direct"}"""), it)
    }

    @Test
    fun showFallsBackToTheLoadContextAndFailsWithoutActivityOrAd() {
        // Pausing leaves ActivityTracker with no current activity, so show falls back to the
        // context the ad was loaded with.
        activityController.pause()
        val onLoadContext = loadDirectly(activity)
        val noActivity = loadDirectly(app)
        onLoadContext.ad!!.show()
        noActivity.ad!!.show()
        // A finish in ERROR state is expected to end the shown ad with a show failure.
        UnityAds.finish("direct", FinishState.ERROR)
        await { "show failed: Internal error" in onLoadContext.heard }
        assertEquals(listOf("loaded", "shown", "show failed: Internal error"), onLoadContext.heard)
        // With neither a current activity nor an activity context, show reports nothing and only
        // logs why.
        assertEquals(listOf("loaded"), noActivity.heard)
        assertTrue(logged("UnityAdapter: The provided context must be instance of activity"))

        val notReady = loadDirectly(activity)
        // Initializing UnityAds again without game_id makes it unready, so the ad loaded just
        // before fails at show, reported before show returns.
        unityAdapter("{}")
        notReady.ad!!.show()
        assertEquals(listOf("loaded", "show failed: No Ad found to show"), notReady.heard)
    }

    @Test
    fun rewardedClosesWithWhetherItWasCompleted() {
        val network = network()
        val closed = ArrayList<Boolean>()
        val callback = object : RewardedCallback() {
            override fun onAdClosed(isRewarded: Boolean) {
                closed.add(isRewarded)
            }
        }
        stream(callback, { adapter.createRewardedAd() }, network = network)
        for (result in listOf(FinishState.COMPLETED, FinishState.SKIPPED)) {
            await { loader().isReady() }
            loader().show(activity)
            UnityAds.finish("video", result)
        }
        await { closed.size == 2 }

        assertEquals(listOf(true, false), closed)
        assertEquals(1, network.events.tracked.count { it == "complete" })
    }

    @Test
    fun placementsAreFoundByEitherIdAndRemovedByTheNetworkOne() {
        val first = Interstitial()
        val second = Interstitial()
        stream(second, { adapter.createInterstitialAd() }, id = "b", network = network("c"))
        // Placement b has network id c, and a has network id b, the same text as b's own id.
        stream(first, { adapter.createInterstitialAd() }, id = "a", network = network("b"))
        val removed = adapter.findPlacement("a")!!

        assertEquals("b", adapter.findPlacement("b")!!.placementId)
        assertEquals("b", adapter.findPlacement("c")!!.placementId)
        // Removing by network id b takes out a only.
        adapter.removePlacement("b")
        assertNull(adapter.findPlacement("a"))
        await { first.heard == listOf("loaded") && loader("b").isReady() }
        // The removed loader drops the ad even though its callback still heard loaded.
        assertFalse(removed.loader.isReady())

        stream(Interstitial(), { adapter.createInterstitialAd() }, id = "a", network = network("b"))
        await { loader("a").isReady() }
    }
}
