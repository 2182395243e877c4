/*
 * Holds the items of a development settings screen, each either a button or a text entry carrying
 * a display text and a script.
 */
package fi.selbenix.maggio.library.model

internal data class SettingsDevelopmentScreenConfig(
    val items: List<Item>,
) {
    internal sealed interface Item {
        val text: String
        val script: String

        data class Button(
            override val text: String,
            override val script: String,
        ) : Item

        data class Text(
            override val text: String,
            override val script: String,
        ) : Item
    }
}
