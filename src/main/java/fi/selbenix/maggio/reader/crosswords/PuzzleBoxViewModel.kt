/*
 * Display state for one crossword box; colour, focus and character change in place.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.Rect

data class PuzzleBoxViewModel(
   val idx: Int,
   val id: String,
   val rect: Rect,
   var backgroundColor: Int,
   var hasFocus: Boolean,
   var char: String
)
