/*
 * Routes one argument by classId: 0 hands a Unit to the captured SearchNewsFragment's
 * onUnitResult, and any other id calls onOverlayContext on the captured ComposePuzzleManager with
 * a Context. The casts throw ClassCastException when captured or the argument has another type.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import fi.selbenix.maggio.reader.editions.compose.ComposePuzzleManager
import fi.selbenix.maggio.reader.editions.compose.onOverlayContext

class SearchNewsFragmentLambda6(private val classId: Int, private val captured: Any) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? { when (classId) {
	            0 -> {
	                return (captured as SearchNewsFragment).onUnitResult(it = (p1 as Unit))
	            }
	            else -> {
	                return (captured as ComposePuzzleManager).onOverlayContext(it = (p1 as Context))
	            }
	        } }
}
