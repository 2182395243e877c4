/*
 * Counts the live activities of one class through application lifecycle callbacks registered at
 * construction, so only activities created afterwards are counted.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tracks whether an activity of the given class currently exists in the application.
 */
class ActivityLifecycleTracker<T : Activity>(
    private val activityClass: Class<T>,
    application: Application,
) : Application.ActivityLifecycleCallbacks {
    /**
     * Creations minus destructions of matching activities; isActive is true while it is above
     * zero.
     */
    private var createdCount = 0

    val isActive: Boolean
        get() = createdCount > 0

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // isInstance also matches subclasses of activityClass.
        if (activityClass.isInstance(activity)) createdCount++
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activityClass.isInstance(activity)) createdCount--
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
