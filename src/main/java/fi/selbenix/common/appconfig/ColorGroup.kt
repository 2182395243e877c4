/*
 * Holds a pair of color ints, one for dark theme and one for light, and picks between them from
 * the context's dark-mode state. It is Parcelable, writing dark then light and reading them back
 * in that same order.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorInt
import fi.selbenix.common.utils.isDarkModeEnabled

public data class ColorGroup(
  @ColorInt val dark: Int,
  @ColorInt val light: Int
) : Parcelable {
  public constructor(@ColorInt color: Int) : this(color, color)

  @ColorInt
  public fun colorForCurrentTheme(context: Context?): Int {
    // Without a context, the light color is the fallback.
    if (context == null) {
      return light
    }
    return if (context.isDarkModeEnabled()) dark else light
  }

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(dark)
    dest.writeInt(light)
  }

  public companion object {
    @JvmField
    public val CREATOR: Parcelable.Creator<ColorGroup> = object : Parcelable.Creator<ColorGroup> {
      override fun createFromParcel(parcel: Parcel): ColorGroup {
        // Kotlin evaluates arguments left to right, so the first int read fills dark, matching the
        // write order in writeToParcel.
        return ColorGroup(parcel.readInt(), parcel.readInt())
      }

      override fun newArray(size: Int): Array<ColorGroup?> {
        return arrayOfNulls(size)
      }
    }

    public val defaultForeground: ColorGroup = ColorGroup(Color.WHITE, Color.BLACK)
    public val defaultBackground: ColorGroup = ColorGroup(Color.BLACK, Color.WHITE)
    public val transparent: ColorGroup = ColorGroup(Color.TRANSPARENT)
  }
}
