/*
 * Holds private constants: string keys for counting interactive reminders and for recording puzzle
 * interaction, plus a cap of 10 reminders.
 */
package fi.selbenix.maggio.reader.crosswords;

public final class PuzzleViewHighlightCoordinatorKt {
    private static final String NUM_INTERACTIVE_REMINDERS = "fi.selbenix.puzzles.num_interactive_reminders";
    private static final int NUM_INTERACTIVE_REMINDERS_ALLOWED = 10;
    private static final String USER_HAS_INTERACTED_WITH_PUZZLES_KEY = "fi.selbenix.puzzles.user_has_interacted";
}
