package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

data class ReviewPromptTextConfig(
    /**
     * Title for the review prompt.
     * Use the string {{appname}} to place the app's name in the string.
     */
    @SerializedName("title")
    val title: String,

    /**
     * Main short message.
     */
    @SerializedName("message")
    val message: String,

    /**
     * Text for the positive button.
     */
    @SerializedName("yes_text")
    val yesText: String,

    /**
     * Text for the negative button.
     */
    @SerializedName("no_text")
    val noText: String
)
