/*
 * Shows a developer-tools screen: the fragment owns one JavaScript engine, adds shared-state and
 * analytics extras to it in onCreate, then renders a Compose list of the app config's development
 * items. Text items show their label plus the string a script leaves in the global scriptOutput.
 * Button items run their script on click. Because onCreate runs before onCreateView, the extras
 * are in place before the content evaluates any script. A close link pops the fragment back stack.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.utils.getCompatFragmentManager
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.SettingsDevelopmentScreenConfig
import fi.selbenix.maggio.library.news.JavaScriptExtras
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

internal class SettingsDevelopmentScreenFragment : Fragment() {
    /**
     * One engine per fragment instance, so every script here shares its globals; a button script
     * can change what text items read from scriptOutput the next time they are composed.
     */
    private val jsEngine = JavaScriptEngine()
    private val localeContext: LocaleContext = Provider.static.localeContext

    /**
     * Returns empty extras instead of the fragment's default ones, so view models created through
     * the default factory get no arguments or saved state from this fragment.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Extras are installed only when an async provider exists; otherwise scripts run without
        // them.
        sharedStateStorage?.let { storage ->
            JavaScriptExtras.installExtras(jsEngine, "SettingsDevelopmentScreenFragment", storage)
        }

        // requireActivity is valid here because onCreate runs while the fragment is attached.
        if (Dependencies.INSTANCE.hasBlueConicAnalytics) {
            JavaScriptExtras.installBlueConic(jsEngine, requireActivity())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_settings_development_screen, container, false)

        view.findViewById<ComposeView>(R.id.compose_view).apply {
            // Ties disposal of the composition to the view tree's lifecycle, so it ends with the
            // fragment's view rather than with the fragment itself.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                ViewContent()
            }
        }

        return view
    }

    @Composable
    private fun ViewContent() {
        MaterialTheme {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
            ) {
                Column(
                    modifier = Modifier.padding(top = 16.dp)
                ) {
                    Text(
                        text = localeContext.getString(R.string.ui_development_tools),
                        style = MaterialTheme.typography.headlineLarge
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    LazyColumn {
                        // Read on each composition; a null config or missing items gives an empty
                        // list, so only the heading and the close link show.
                        val items = config?.items.orEmpty()
                        items(items.size) { index ->
                            ConfigListItem(items[index])
                        }
                    }
                }

                Text(
                    text = localeContext.getString(R.string.ui_close_button),
                    color = Color.Blue,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .clickable {
                            // When the helper finds no fragment manager, the click does nothing.
                            this@SettingsDevelopmentScreenFragment.getCompatFragmentManager()?.popBackStack()
                        }
                )
            }
        }
    }

    @Composable
    fun ConfigListItem(item: SettingsDevelopmentScreenConfig.Item) {
        // Only Button items are clickable; any Throwable from the script is logged as a warning
        // and swallowed, so the screen stays as it was.
        val modifier = when (item) {
            is SettingsDevelopmentScreenConfig.Item.Button -> {
                Modifier.clickable {
                    try {
                        jsEngine.evaluate(item.script)
                    } catch (e: Throwable) {
                        Log.warn(e)
                    }
                }
            }
            else -> Modifier
        }

        // For a Text item labelled "Build" whose script sets scriptOutput to "42", the line reads
        // "Build: 42"; a failed or non-string result interpolates as "Build: null". The colour
        // when has no else branch, so it compiles only while Text and Button cover every Item
        // subtype.
        ListItem(
            headlineContent = {
                val textLine = when (item) {
                    is SettingsDevelopmentScreenConfig.Item.Text -> "${item.text}: ${
                        textFromScript(
                            item.script
                        )
                    }"
                    else -> item.text
                }
                Text(
                    textLine,
                    style = MaterialTheme.typography.titleMedium,
                    color = when (item) {
                        is SettingsDevelopmentScreenConfig.Item.Text -> Color.Black
                        is SettingsDevelopmentScreenConfig.Item.Button -> Color.Blue
                    }
                )
            },
            modifier = modifier
        )
    }

    // Runs the script, then reads the value it left in the global `scriptOutput`.
    fun textFromScript(script: String): String? =
        try {
            jsEngine.evaluate(script)
            // If the script does not assign scriptOutput, the value left by an earlier script is
            // read; the safe cast gives null for non-string values.
            jsEngine.evaluate("scriptOutput") as? String
        } catch (e: Exception) {
            // Only Exception is caught here, while the button handler catches Throwable.
            Log.error(e)
            null
        }

    private val config: SettingsDevelopmentScreenConfig?
        get() {
            // Re-read from the user profile on every access, so each composition reflects the
            // current app config.
            val appConfig = Provider.static.userProfile.getAppConfig()
            return appConfig?.settingsDevelopmentScreenConfig
        }

    private val sharedStateStorage: SharedStateStorage?
        get() {
            // Copied into a local so the null check and the property access use the same provider.
            val async = Provider.async
            return if (async != null) {
                async.sharedStateStorage
            } else {
                null
            }
        }
}
