package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

data class ReviewPromptConfig(
    /**
     * Determines how many days there must be between review prompts. Setting this to zero disables that.
     */
    @SerializedName("minimum_days_between_prompts")
    val minimumDaysBetweenPrompts: Int,

    /**
     * The amount of issues which the user must open to see the review prompt.
     */
    @SerializedName("editions_issues_read")
    val editionsIssuesRead: Int,

    /**
     * Determines how many times the user has to launch the app in a given amount of days to see the review prompt.
     * Setting this to zero disables that.
     */
    @SerializedName("app_launches")
    val appLaunches: ReviewPromptAppLaunchesConfig,

    @SerializedName("text_config")
    val textConfig: ReviewPromptTextConfig
)
