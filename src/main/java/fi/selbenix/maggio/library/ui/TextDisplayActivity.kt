/*
 * Opens with a TextContent parcelled into its intent and puts the resolved text into the layout's
 * text view.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import fi.selbenix.maggio.library.standalone.databinding.MActivityLegalInformationBinding

/**
 * Shows a long text, such as the licences of the app or its debug information.
 */
class TextDisplayActivity : AppCompatActivity() {
    companion object {
        private const val KEY_TEXT_CONTENT = "text_content"

        /**
         * The content goes into the intent as a Parcelable under the key below.
         */
        fun createIntent(context: Context, textContent: TextContent): Intent =
            Intent(context, TextDisplayActivity::class.java).putExtra(KEY_TEXT_CONTENT, textContent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = MActivityLegalInformationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // From Android 13 the typed getParcelableExtra is used; older versions need the deprecated
        // untyped one.
        val textContent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(KEY_TEXT_CONTENT, TextContent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(KEY_TEXT_CONTENT)
        }
        // With no content in the intent, the text view gets null.
        binding.legalInformationTextView.text = textContent?.text(this)
    }
}
