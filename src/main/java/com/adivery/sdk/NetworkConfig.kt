/*
 * Plain holders: an AdResponse lists NetworkConfigs, and each config gets its own EventTracker
 * unless one is passed in.
 */
package com.adivery.sdk

import org.json.JSONObject

/**
 * One ad network of a placement: its adapter key, its params and what happened to its ads
 */
class NetworkConfig(val key: String, val params: JSONObject, val events: EventTracker = EventTracker())

/**
 * Records the events of a network's ads ("fill", "no_fill", "complete") in order
 */
class EventTracker {
    val tracked: MutableList<String> = ArrayList()

    /**
     * Logs each event at debug level before adding it; repeats are kept.
     */
    fun trackEvent(name: String) {
        Logger.debug("event: $name")
        tracked.add(name)
    }
}

class AdResponse(val networks: List<NetworkConfig>)
