package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Parcelable
import androidx.annotation.RawRes
import kotlinx.parcelize.Parcelize

/**
 * A text that [TextDisplayActivity] shows: the contents of a raw resource, or a string.
 */
sealed class TextContent : Parcelable {
    abstract fun text(context: Context): String

    @Parcelize
    data class StringResource(@RawRes val resourceId: Int) : TextContent() {
        override fun text(context: Context): String =
            context.resources.openRawResource(resourceId).bufferedReader().use { it.readText() }
    }

    @Parcelize
    data class RawString(val string: String) : TextContent() {
        override fun text(context: Context): String = string
    }
}
