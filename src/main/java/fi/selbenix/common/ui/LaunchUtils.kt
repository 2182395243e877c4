/*
 * Returns true when the activity was started by a launcher ACTION_MAIN intent but is not the root
 * of its task.
 */
package fi.selbenix.common.ui

import android.app.Activity
import android.content.Intent

object LaunchUtils {
    fun isTryingToLaunchNewMainActivity(activity: Activity): Boolean {

        return !activity.isTaskRoot
                && activity.intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && activity.intent.action != null
                && activity.intent.action == Intent.ACTION_MAIN

    }
}
