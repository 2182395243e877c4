/*
 * Decides when to show the app-review dialog and shows it. It first enforces a minimum gap since
 * the last prompt. It then shows the prompt if the newest required launches all fall within the
 * period, and otherwise falls back to requiring enough issues read. Launch history and the last
 * prompt date come from a ReviewPromptTracker over the given SharedPreferences.
 */
package fi.selbenix.maggio.library.reviews

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import java.util.Calendar

class ReviewPromptManager constructor(
    private val config: ReviewPromptConfig,
    sharedPreferences: SharedPreferences,
    private val appDebugInfoProvider: AppDebugInfoProvider
) {
    val tracker: ReviewPromptTracker

    init {
        // The tracker keeps twice as many launches as the rule needs, but only the newest
        // config.appLaunches.times are checked below.
        tracker = ReviewPromptTracker(config.appLaunches.times * 2, sharedPreferences)
    }

    fun opportunityToDisplayPrompt(activity: Context) {
        val lastPromptDate = tracker.lastPromptDate
        if (lastPromptDate != null) {
            val daysAgoCalendar = Calendar.getInstance()
            // With a 30-day minimum, a prompt shown 10 days ago is later than the cutoff, so the
            // method returns early.
            daysAgoCalendar.add(Calendar.DAY_OF_YEAR, -config.minimumDaysBetweenPrompts)
            val daysAgo = daysAgoCalendar.time
            if (lastPromptDate > daysAgo) {
                // Not enough days have passed since the last prompt was shown.
                return
            }
        }
        var appLaunches = tracker.appLaunches
        if (appLaunches.size > config.appLaunches.times) {
            // Keeps only the newest launches: with 8 stored and times 5, the last 5 remain, so the
            // first element is the oldest in the window.
            appLaunches = appLaunches.subList(appLaunches.size - config.appLaunches.times, appLaunches.size)
        }
        val oldestLaunch = appLaunches.firstOrNull()
        if (oldestLaunch != null) {
            val daysAgoCalendar = Calendar.getInstance()
            daysAgoCalendar.add(Calendar.DAY_OF_YEAR, -config.appLaunches.periodDays)
            val daysAgo = daysAgoCalendar.time
            // The size check stops a short history, for example 2 launches when 5 are required,
            // from passing on recency alone.
            if (appLaunches.size >= config.appLaunches.times && oldestLaunch >= daysAgo) {
                // The user had the required amount of app launches, and they all were within the given number of
                // days
                showPrompt(activity)
                return
            }
        }
        // Reached when there are no launches or the launch rule fails.
        if (tracker.issuesRead < config.editionsIssuesRead) {
            // Not enough issues have been opened to show the prompt.
            return
        }
        showPrompt(activity)
    }

    private fun showPrompt(context: Context) {
        val clickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                AlertDialog.BUTTON_POSITIVE -> {
                    val appPackageName = context.packageName
                    // This URI opens the store app; if nothing can handle it, the error is logged
                    // and the dialog is still dismissed.
                    val uri = Uri.parse("market://details?id=$appPackageName")
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                    try {
                        ContextCompat.startActivity(context, goToMarket, null)
                    } catch (e: ActivityNotFoundException) {
                        Log.error("Unable to open play store for review")
                    }

                    dialog.dismiss()
                }
                AlertDialog.BUTTON_NEGATIVE -> dialog.dismiss()
            }
        }
        val appName = appDebugInfoProvider.appName
        val textConfig = config.textConfig
        // A null app name turns the placeholder into an empty string.
        val title: String = textConfig.title.replace("{{appname}}", appName ?: "", false)
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(textConfig.message)
            .setPositiveButton(textConfig.yesText, clickListener)
            .setNegativeButton(textConfig.noText, clickListener)
        try {
            builder
                .create()
                .show()

            // The prompt date is saved only after show() returns, so a dialog that failed does not
            // start the waiting gap.
            tracker.onPromptRequested()
        } catch (exception: Exception) {
            // A failure to show the dialog only skips the prompt.
            Log.error("Error trying to show the review prompt")
        }
    }
}
