/*
 * A ViewPager whose touch handling logs any exception from the base pager instead of letting it
 * crash.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import fi.selbenix.common.Log

/**
 * A custom ViewPager which swallows the exceptions
 * */
class CustomViewPager @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(event)
        } catch (e: Exception) {
            Log.error(e)
            // False means the pager does not intercept, so child views keep receiving the gesture.
            false
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(event)
        } catch (e: Exception) {
            Log.error(e)
            // False reports the event as unhandled; for a down event, no further events of that
            // gesture reach the pager.
            false
        }
    }

}
