package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import fi.selbenix.maggio.library.ui.LaunchActivity

/**
 * Starts the app from its launch screen, clearing the current task.
 */
fun startLaunchActivity(context: Context) {
    val intent = Intent(context, LaunchActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    context.startActivity(intent)
}

/**
 * An activity restored after the process was killed finds no app instance: the app is then started again
 * from the launch screen.
 */
fun startLaunchActivityIfNeeded(activity: Activity, savedInstanceState: Bundle?) {
    if (savedInstanceState != null && Provider.async == null) {
        startLaunchActivity(activity)
    }
}
