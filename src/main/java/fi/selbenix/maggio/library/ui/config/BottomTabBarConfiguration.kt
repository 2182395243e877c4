/*
 * Styles a Material BottomNavigationView from optional colors, font and title settings, and fills
 * any missing value from file-level defaults. configureBottomTabBar resolves each ColorGroup
 * against the bar's context and tints icons and text by checked state. It then installs a drawable
 * that paints a background with a separator along the top. Last, it either hides the labels or
 * pushes the typeface and size into the bar's TextViews.
 */
package fi.selbenix.maggio.library.ui.config

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.shape.MaterialShapeDrawable

import fi.selbenix.common.Helpers
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack

class BottomTabBarConfiguration(
    val backgroundColor: ColorGroup,
    val activeColor: ColorGroup,
    val inactiveColor: ColorGroup,
    private val fontName: String?,
    val fontSize: Float,
    val separatorBarColor: ColorGroup,
    val hideTitles: Boolean
) {
    /**
     * Replaces each null argument with its file default, so a partial config still renders; only
     * fontName may stay null, which makes typeFace fall back.
     */
    constructor(
        backgroundColor: ColorGroup?,
        activeColor: ColorGroup?,
        inactiveColor: ColorGroup?,
        fontName: String?,
        fontSize: Float?,
        separatorBarColor: ColorGroup?,
        hideTitles: Boolean?
    ) : this(
        backgroundColor = backgroundColor ?: DEFAULT_BACKGROUND_COLOR,
        activeColor = activeColor ?: DEFAULT_ACTIVE_COLOR,
        inactiveColor = inactiveColor ?: DEFAULT_INACTIVE_COLOR,
        fontName = fontName,
        fontSize = fontSize ?: DEFAULT_FONT_SIZE,
        separatorBarColor = separatorBarColor ?: DEFAULT_SEPARATOR_COLOR,
        hideTitles = hideTitles ?: DEFAULT_HIDE_TITLES
    )

    /**
     * Looked up through Provider on each read rather than stored, so the font comes from whichever
     * asset pack is current when configureBottomTabBar runs.
     */
    private val assetPack: AssetPack?
        get() = Provider.static.assetPackProvider.assetPack

    /**
     * Returns the asset-pack font only when fontName is set, a pack is loaded and it yields a file
     * for that name; any step that fails ends at Typeface.DEFAULT_BOLD.
     */
    private fun typeFace(): Typeface {
        fontName?.let { font ->
            assetPack?.fontFile(font)?.let { file ->
                return Typeface.createFromFile(file)
            }
        }
        return Typeface.DEFAULT_BOLD
    }

    fun configureBottomTabBar(tabBar: BottomNavigationView) {
        // Order matters: ColorStateList uses the first matching state set, so checked items get
        // activeColor and every other item gets inactiveColor.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(-android.R.attr.state_checked)
        )
        val colors = intArrayOf(
            activeColor.colorForCurrentTheme(tabBar.context),
            inactiveColor.colorForCurrentTheme(tabBar.context)
        )

        val colorState = ColorStateList(states, colors)
        tabBar.itemIconTintList = colorState
        tabBar.itemTextColor = colorState

        tabBar.background = object : MaterialShapeDrawable() {
            private val backgroundPaint = Paint()
            private val separatorPaint = Paint()
            private val separatorHeight = 1.0f

            init {
                // Colors are resolved once, here; after a theme change, configureBottomTabBar must
                // run again to repaint them.
                backgroundPaint.color = backgroundColor.colorForCurrentTheme(tabBar.context)
                separatorPaint.color = separatorBarColor.colorForCurrentTheme(tabBar.context)
            }

            override fun draw(canvas: Canvas) {
                canvas.drawRect(bounds, backgroundPaint)
                // The separator spans the top of the bounds, one dp tall after
                // Helpers.convertDpToPixels and truncation by toInt, and is drawn over the
                // background fill.
                val separatorBounds = Rect(
                    bounds.left,
                    bounds.top,
                    bounds.right,
                    bounds.top + Helpers.convertDpToPixels(
                        tabBar.context,
                        separatorHeight
                    ).toInt()
                )
                canvas.drawRect(separatorBounds, separatorPaint)
            }
        }

        // With titles hidden the font is never applied, so fontName and fontSize have no effect.
        if (hideTitles) {
            tabBar.labelVisibilityMode = BottomNavigationView.LABEL_VISIBILITY_UNLABELED
        } else {
            setTabBarFont(tabBar, typeFace(), fontSize)
        }
    }

    companion object {
        fun defaultConfig() = BottomTabBarConfiguration(
            backgroundColor = DEFAULT_BACKGROUND_COLOR,

            activeColor = DEFAULT_ACTIVE_COLOR,

            inactiveColor = DEFAULT_INACTIVE_COLOR,

            fontName = null,

            fontSize = DEFAULT_FONT_SIZE,

            separatorBarColor = DEFAULT_SEPARATOR_COLOR,

            hideTitles = DEFAULT_HIDE_TITLES
        )
    }
}

private val DEFAULT_ACTIVE_COLOR = ColorGroup(0xff3399ff.toInt())

private val DEFAULT_INACTIVE_COLOR = ColorGroup(0xff999999.toInt())

private val DEFAULT_SEPARATOR_COLOR = ColorGroup(0xffdfebf9.toInt())

private val DEFAULT_BACKGROUND_COLOR = ColorGroup.defaultBackground

private const val DEFAULT_FONT_SIZE = 11.0f

private const val DEFAULT_HIDE_TITLES = false

/**
 * Walks the view tree depth first and sets the typeface and sp size on every TextView it finds;
 * views that are neither groups nor text are left alone.
 */
private fun setTabBarFont(view: View, typeface: Typeface, fontSize: Float) {
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            setTabBarFont(view.getChildAt(i), typeface, fontSize)
        }
    } else if (view is TextView) {
        view.typeface = typeface
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
    }
}
