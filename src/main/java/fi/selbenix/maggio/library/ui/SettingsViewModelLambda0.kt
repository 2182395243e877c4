/*
 * Wraps a call to updateButtonColors as a reusable (ColorStateListBuilder) -> Unit object,
 * capturing the context and display config once and applying them to each builder it receives.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context

import fi.selbenix.common.utils.ColorStateListBuilder
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig

class SettingsViewModelLambda0(
    context: Context,
    config: ButtonDisplayConfig,
) : (ColorStateListBuilder) -> Unit by ({ stateListBuilder ->
    updateButtonColors(
        config = config,
        stateListBuilder = stateListBuilder,
        context = context,
    )
})
