// Stand-in for the proxy switch of the Unity Ads mediation build, which no registry serves: it
// only holds whether Unity Ads is to reach its servers through the proxy.
package com.adivery.mediation

object UnityAdsURL {
    var useProxy = false
}
