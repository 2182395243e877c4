/*
 * Sets or clears tint on TextView compound drawables and ImageViews from a color int or color
 * resource; null removes the tint.
 */
package fi.selbenix.common.extensions

import android.content.res.ColorStateList
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

fun TextView.setDrawableTintColorFromInt(colorIntData: Int?) {
    colorIntData?.let {
        // TextViewCompat is used so the tint also applies on older API levels.
        TextViewCompat.setCompoundDrawableTintList(
            this,
            ColorStateList.valueOf(it)
        )
    } ?: run {
        TextViewCompat.setCompoundDrawableTintList(this, null)
    }
}

fun ImageView.setTintColorFromInt(colorIntData: Int?) {
    when (colorIntData) {
        null -> {
            imageTintList = null
        }
        else -> {
            imageTintList = ColorStateList.valueOf(colorIntData)
        }
    }
}

fun ImageView.setTintColorFromResource(colorResId: Int?) {
    imageTintList = when (colorResId) {
        null -> {
            null
        }
        else -> {
            // The resource id is resolved to a color int through the view's context before
            // wrapping.
            ColorStateList.valueOf(ContextCompat.getColor(context, colorResId))
        }
    }
}
