/*
 * Builds a strip that inflates its layout into itself, colors its background, separator, message
 * and button from two constructor colors, and underlines the button label. Callers can then change
 * the message, the button label and the button's click listener.
 */
package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import fi.selbenix.maggio.library.standalone.R

/**
 * The constructor takes colors instead of an AttributeSet, so this view can only be created in
 * code; the lint warning for that is suppressed.
 */
@SuppressLint("ViewConstructor")
class PaywallMeterStripView(
    context: Context,
    backgroundColor: Int,
    accentColor: Int
) : LinearLayout(context) {
    private val textView: TextView
    private val getAccessButton: Button

    /**
     * Reads and writes pass straight to the inner TextView; no separate copy is kept.
     */
    var text: CharSequence?
        get() = textView.text
        set(value) {
            textView.text = value
        }

    var getAccessText: CharSequence?
        get() = getAccessButton.text
        set(value) {
            getAccessButton.text = value
        }

    init {
        // Passing this as root attaches the inflated views as children, so the findViewById
        // lookups below must come after it.
        inflate(context, R.layout.m_paywall_meter_strip, this)
        val stripView: View = findViewById(R.id.m_paywall_meter_strip)
        textView = findViewById(R.id.m_paywall_meter_strip_text)
        getAccessButton = findViewById(R.id.m_paywall_meter_strip_button)
        val separator: View = findViewById(R.id.m_paywall_meter_separator)

        separator.setBackgroundColor(accentColor)
        stripView.setBackgroundColor(backgroundColor)
        textView.setTextColor(accentColor)
        getAccessButton.setTextColor(accentColor)
        // OR-ing keeps the button's existing paint flags and only adds underlining.
        getAccessButton.paintFlags = getAccessButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    fun setOnGetAccessClickListener(listener: OnClickListener) {
        getAccessButton.setOnClickListener(listener)
    }
}
