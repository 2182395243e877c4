/*
 * Flashes the puzzle view as an onboarding hint until the user has interacted, counting at most
 * one hint per process in shared preferences. Once the stored count exceeds 10 no flash happens,
 * so hints appear in eleven sessions at most.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import fi.selbenix.common.utils.legacyPreferences

class PuzzleViewHighlightCoordinator(
  private val view: PuzzleView,
  private val context: Context,
) {
  fun opportunityToHighlight() {
    val sharedPref = legacyPreferences(context)

    if (sharedPref.getBoolean("fi.selbenix.puzzles.user_has_interacted", false)) {
      return
    }

    val seenCount = sharedPref.getInt("fi.selbenix.puzzles.num_interactive_reminders", 0)

    if (seenCount > 10) {
      return
    }

    if (!hintShownInSession) {
      sharedPref.edit().putInt("fi.selbenix.puzzles.num_interactive_reminders", seenCount + 1).apply()
    }

    hintShownInSession = true

    view.flash()
  }

  /** This will stop onboarding. */
  fun userHasInteractedWithPuzzles() {
    legacyPreferences(context).edit().putBoolean("fi.selbenix.puzzles.user_has_interacted", true).apply()
  }

  companion object {
    /**
     * Lives in the companion object, so it is shared by all coordinators and resets only when the
     * process restarts.
     */
    private var hintShownInSession = false
  }
}
