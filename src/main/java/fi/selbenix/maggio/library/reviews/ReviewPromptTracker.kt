/*
 * Persists review-prompt history in SharedPreferences. The last prompt date and a capped list of
 * launch dates are stored as Gson JSON strings with a fixed date pattern, and the issues-read
 * count is stored as an int. The getters decode on every access, and both writers save with
 * apply().
 */
package fi.selbenix.maggio.library.reviews

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.Date

class ReviewPromptTracker constructor(
    private val maxAppLaunchesToKeep: Int,
    sharedPreferences: SharedPreferences
) {
    private var sharedPreferences: SharedPreferences
    private val gson: Gson

    init {
        // Writing and reading share this pattern, and it keeps no milliseconds, so stored dates
        // are second-precise.
        this.gson = GsonBuilder().setDateFormat("EEE, d MMM y HH:mm:ss zzz").create()
        this.sharedPreferences = sharedPreferences
    }

    val lastPromptDate: Date?
        get() {
            val json = this.sharedPreferences.getString(LAST_PROMPT_DATE, null) ?: return null
            val type = object : TypeToken<Date>() {

            }.type
            return gson.fromJson(json, type)
        }

    val appLaunches: List<Date>
        get() {
            // A missing key yields an empty list, so a fresh install reports no launches.
            val json = this.sharedPreferences.getString(APP_LAUNCHES, "[]") ?: "[]"
            val type = object : TypeToken<List<Date>>() {

            }.type
            return this.gson.fromJson(json, type)
        }

    val issuesRead: Int
        get() = sharedPreferences.getInt(ISSUES_READ, 0)

    fun onPromptRequested() {
        val editor = this.sharedPreferences.edit()
        val promptDate = Date()
        val json = gson.toJson(promptDate)
        editor.putString(LAST_PROMPT_DATE, json)
        editor.apply()
    }

    fun onAppLaunch() {
        val editor = sharedPreferences.edit()
        var appLaunches: MutableList<Date> = this.appLaunches.toMutableList()
        appLaunches.add(Date())
        // With a cap of 10 and 11 entries after adding, the oldest is dropped and the newest 10
        // are kept.
        if (appLaunches.count() > maxAppLaunchesToKeep) {
            appLaunches =
                appLaunches.subList(appLaunches.count() - maxAppLaunchesToKeep, appLaunches.count())
        }
        editor.putString(APP_LAUNCHES, gson.toJson(appLaunches))
        editor.apply()
    }

    companion object {
        private val LAST_PROMPT_DATE: String = "richie.review_prompt.last_prompt_date_2"
        private val APP_LAUNCHES: String = "richie.review_prompt.app_launches_2"
        private val ISSUES_READ: String = "richie.review_prompt.issues_read"
    }
}
