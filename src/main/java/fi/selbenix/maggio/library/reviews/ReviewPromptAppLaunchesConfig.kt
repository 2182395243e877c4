/*
 * Gson-mapped rule for the number of app launches required within a period of days.
 */
package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

data class ReviewPromptAppLaunchesConfig(
    @SerializedName("times")
    val times: Int,

    @SerializedName("period_days")
    val periodDays: Int
)
