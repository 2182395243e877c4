/*
 * Holds the colors and flags that control how news articles are shown in the article browser and
 * the paymeter, and carries them between Android components as a Parcelable. writeToParcel writes
 * the fields in declaration order, and CREATOR.createFromParcel reads them back in that same
 * order, so the two must always change together. The close mode is stored as its raw string and is
 * turned into an ArticleCloseMode only when the property is read.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.model.ArticleCloseMode

data class NewsArticlesDisplayConfiguration(
    val articleBrowserBackgroundColor: ColorGroup,
    val articleBrowserTintColor: ColorGroup,
    val articleBrowserForegroundColor: ColorGroup,
    val articleBrowserDividerColor: ColorGroup,
    val showArticleCounter: Boolean,
    val paymeterBackgroundColor: ColorGroup,
    val paymeterTextColor: ColorGroup,
    val articleCloseModeRawValue: String,
    val allowWebViewUserZoom: Boolean,
) : Parcelable  {
    /**
     * The raw string is uppercased and matched by enum name, so a raw value "abc" is looked up as
     * ABC. valueOf throws IllegalArgumentException when no constant matches, so every read of this
     * property can throw.
     */
    val articleCloseMode: ArticleCloseMode
        get() = ArticleCloseMode.valueOf(articleCloseModeRawValue.uppercase())

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(articleBrowserBackgroundColor, flags)
        dest.writeParcelable(articleBrowserTintColor, flags)
        dest.writeParcelable(articleBrowserForegroundColor, flags)
        dest.writeParcelable(articleBrowserDividerColor, flags)
        // Booleans go into the parcel as 1 or 0, and createFromParcel treats any nonzero int as
        // true.
        dest.writeInt(if (showArticleCounter) 1 else 0)
        dest.writeParcelable(paymeterBackgroundColor, flags)
        dest.writeParcelable(paymeterTextColor, flags)
        dest.writeString(articleCloseModeRawValue)
        dest.writeInt(if (allowWebViewUserZoom) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<NewsArticlesDisplayConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsArticlesDisplayConfiguration {
            // Each read must match the write order above. The !! assertions throw
            // NullPointerException if a color or the close mode comes back null.
            return NewsArticlesDisplayConfiguration(
                articleBrowserBackgroundColor = parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                articleBrowserTintColor = parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                articleBrowserForegroundColor = parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                articleBrowserDividerColor = parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                showArticleCounter = parcel.readInt() != 0,
                paymeterBackgroundColor = parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                paymeterTextColor = parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                articleCloseModeRawValue = parcel.readString()!!,
                allowWebViewUserZoom = parcel.readInt() != 0,
            )
        }

        /**
         * The framework fills the returned array of nulls itself.
         */
        override fun newArray(size: Int): Array<NewsArticlesDisplayConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
