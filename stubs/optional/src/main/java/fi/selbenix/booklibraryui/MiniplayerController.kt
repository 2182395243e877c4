// Compile-only stand-in for the maker's optional module that this repository does not hold: only the signatures
// that the app calls. It is left out of the classpath the app and its tests run with (see pom.xml), so that
// fi.selbenix.maggio.library.Dependencies finds the module absent, as in an app built without it.

package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding

class MiniplayerController(binding: BooklibraryuiMiniplayerBinding) {
    fun applyConfiguration(config: Config): Unit = throw UnsupportedOperationException()

    fun onPlaybackStateChanged(state: PlaybackState): Unit = throw UnsupportedOperationException()

    class Config(progressBarPosition: ProgressBarPosition) {
        enum class ProgressBarPosition {
            TOP,
        }
    }

    interface PlaybackState
}
