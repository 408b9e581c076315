/*
 * Holds the Application and an ActivityTracker, which registers itself for lifecycle callbacks
 * when built, so currentActivity is known only from the next resume on.
 */
package com.adivery.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The SDK's state that adapters share: the application and the activity in the foreground
 */
class Adivery(val application: Application) {
    val activityTracker = ActivityTracker(application)
}

/**
 * Follows the application's activities, so ads can show on the one in the foreground
 */
class ActivityTracker(application: Application) : Application.ActivityLifecycleCallbacks {
    /**
     * Null before the first resume and after the current activity pauses.
     */
    var currentActivity: Activity? = null
        private set

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        // The identity check lets a pause of any other activity leave the current one in place.
        if (currentActivity === activity) currentActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
