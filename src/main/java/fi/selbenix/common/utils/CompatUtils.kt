/*
 * Java callers see these extensions as static methods of `CompatUtils`.
 */
@file:JvmName("CompatUtils")

package fi.selbenix.common.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

@JvmOverloads
fun Resources.getDrawableCompat(@DrawableRes id: Int, theme: Resources.Theme? = null): Drawable? =
    ResourcesCompat.getDrawable(this, id, theme)

/**
 * Returns null when the fragment is not added, because `parentFragmentManager` throws if the
 * fragment has no manager.
 */
fun Fragment.getCompatFragmentManager(): FragmentManager? =
    if (isAdded) {
        parentFragmentManager
    } else {
        null
    }
