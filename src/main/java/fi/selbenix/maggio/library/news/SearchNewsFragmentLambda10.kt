/*
 * Dispatches one argument on classId: 0 passes a Boolean to the captured SearchNewsFragment's
 * onValueChanged, and any other id treats captured as a String key for
 * EntitlementsAnalyticsDataStore.onEditorChanged with a SharedPreferences editor.
 */
package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore

class SearchNewsFragmentLambda10(private val classId: Int, private val captured: Any) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? { when (classId) {
	            0 -> {
	                return (captured as SearchNewsFragment).onValueChanged(value = (p1 as Boolean))
	            }
	            else -> {
	                return EntitlementsAnalyticsDataStore.onEditorChanged(key = (captured as String), editor = (p1 as SharedPreferences.Editor))
	            }
	        } }
}
