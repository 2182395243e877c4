/*
 * Models where a screen was opened from as a sealed set of Parcelable variants, each writing and
 * reading its own fields by hand, and turns a source into a top bar title mode. Article and
 * SectionFront carry one nullable string, PushNotification a string map, and the two singletons a
 * single int that is read back and discarded. stringRepresentation gives a fixed tag per variant.
 * titleModeFromNavigationSource yields a title only for named articles and usable section names,
 * optionally uppercased per TitleConfig, and Back in every other case.
 */
package fi.selbenix.maggio.library.ui

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.maggio.library.ui.config.CaseMode
import fi.selbenix.maggio.library.ui.config.TitleConfig
import java.util.LinkedHashMap

/**
 * Being sealed makes both when expressions in this file exhaustive, so a new variant must be
 * handled in each of them before it compiles.
 */
sealed class NavigationSource : Parcelable {
    data class Article(

        /** Article title */
        val title: String?,
    ) : NavigationSource() {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(title)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Reads fields in the same order writeToParcel wrote them; changing one side without the
         * other misaligns every later read from the parcel.
         */
        class Creator : Parcelable.Creator<Article> {
            override fun createFromParcel(parcel: Parcel): Article {
                return Article(
                    title = parcel.readString(),
                )
            }

            override fun newArray(size: Int): Array<Article?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Article> = Creator()
        }
    }

    data class SectionFront(
        val name: String?,
    ) : NavigationSource() {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
        }

        override fun describeContents(): Int {
            return 0
        }

        class Creator : Parcelable.Creator<SectionFront> {
            override fun createFromParcel(parcel: Parcel): SectionFront {
                return SectionFront(
                    name = parcel.readString(),
                )
            }

            override fun newArray(size: Int): Array<SectionFront?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SectionFront> = Creator()
        }
    }

    data class PushNotification(
        val data: Map<String, String>,
    ) : NavigationSource() {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The entry count goes first so the creator knows how many key/value pairs to read,
            // e.g. {"id" to "7"} is written as 1, "id", "7".
            dest.writeInt(data.size)
            for ((key, value) in data) {
                dest.writeString(key)
                dest.writeString(value)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        class Creator : Parcelable.Creator<PushNotification> {
            // Keys and values are read as they were written, without null checks
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel): PushNotification {
                val size = parcel.readInt()
                // LinkedHashMap keeps the pairs in parcel order; the size argument only presizes
                // it, and a repeated key would keep the last value read.
                val data = LinkedHashMap<String?, String?>(size)
                repeat(size) {
                    val key = parcel.readString()
                    val value = parcel.readString()
                    data[key] = value
                }
                return PushNotification(data = data as Map<String, String>)
            }

            override fun newArray(size: Int): Array<PushNotification?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<PushNotification> = Creator()
        }
    }

    data object UniversalLink : NavigationSource() {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Writes one int that the creator reads and ignores, so this variant still occupies a
            // fixed amount of parcel data.
            dest.writeInt(1)
        }

        override fun describeContents() = 0

        @JvmField
        val CREATOR: Parcelable.Creator<UniversalLink> = Creator()

        class Creator : Parcelable.Creator<UniversalLink> {
            override fun createFromParcel(parcel: Parcel): UniversalLink {
                parcel.readInt()
                return UniversalLink
            }

            override fun newArray(size: Int): Array<UniversalLink?> {
                return arrayOfNulls(size)
            }
        }
    }

    data object BackButton : NavigationSource() {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun describeContents() = 0

        @JvmField
        val CREATOR: Parcelable.Creator<BackButton> = Creator()

        class Creator : Parcelable.Creator<BackButton> {
            override fun createFromParcel(parcel: Parcel): BackButton {
                parcel.readInt()
                return BackButton
            }

            override fun newArray(size: Int): Array<BackButton?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The tag depends only on the variant, not on its contents, e.g. SectionFront("sports") and
     * SectionFront(null) both give "section_front".
     */
    fun stringRepresentation(): String =
        when (this) {
            is Article -> "article"
            is SectionFront -> "section_front"
            is PushNotification -> "push_notification"
            is UniversalLink -> "universal_link"
            is BackButton -> "back_button"
        }
}

fun titleModeFromNavigationSource(navigationSource: NavigationSource, config: TitleConfig?): TopBarTitleMode {
    return when (navigationSource) {
        is NavigationSource.Article -> {
            // A null title falls through to Back; otherwise it is uppercased only when the article
            // case is UPPER, e.g. "News" gives Title("NEWS") with UPPER and Title("News") with a
            // null config.
            navigationSource.title?.let {
                TopBarTitleMode.Title(
                    if (config?.article?.case == CaseMode.UPPER) {
                        it.uppercase()
                    } else {
                        it
                    },
                )
            } ?: run {
                TopBarTitleMode.Back
            }
        }
        is NavigationSource.SectionFront -> {
            val sectionName = navigationSource.name
            if (sectionName == null || sectionName == "search" || sectionName.startsWith("http")) return TopBarTitleMode.Back
            // Uses the section case setting rather than the article one, e.g. "sports" with
            // section UPPER gives Title("SPORTS").
            TopBarTitleMode.Title(if (config?.section?.case == CaseMode.UPPER) sectionName.uppercase() else sectionName)
        }
        is NavigationSource.PushNotification -> TopBarTitleMode.Back
        is NavigationSource.UniversalLink -> TopBarTitleMode.Back
        is NavigationSource.BackButton -> TopBarTitleMode.Back
    }
}
