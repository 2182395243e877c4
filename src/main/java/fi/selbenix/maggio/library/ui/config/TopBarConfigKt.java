/*
 * Derives front-section button labels from a top-bar configuration, adding one label per non-null
 * sub-configuration.
 */
package fi.selbenix.maggio.library.ui.config;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.EmptyList;

public final class TopBarConfigKt {
    @NonNull
    public static final List<String> frontSectionButtons(TopBarConfig config) {
        // A null config yields Kotlin's shared empty list, not a new mutable one.
        if (config == null) return EmptyList.INSTANCE;

        // Settings is always checked first, so a config with both yields [Settings, Search].
        List<String> buttons = new ArrayList<String>();

        if (config.getSettingsConfig() != null) {
            buttons.add("Settings");
        }

        if (config.getSearchConfig() != null) {
            buttons.add("Search");
        }

        return buttons;
    }
}
