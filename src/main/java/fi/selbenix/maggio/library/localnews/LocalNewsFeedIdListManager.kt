package fi.selbenix.maggio.library.localnews

import android.content.SharedPreferences
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.json.JSONArray

/**
 * Keeps the ids of the tabs (feeds) that the reader chose for the local news, in the given preferences.
 * [updatedIdsObservable] emits the ids whenever they change, also when another instance over the same
 * preferences changed them.
 */
class LocalNewsFeedIdListManager(private val sharedPreferences: SharedPreferences) {

    private val updatedIdsSubject = PublishSubject.create<List<String>>()

    // Held here: SharedPreferences keeps its listeners only weakly.
    private val preferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == IDS_KEY) {
            updatedIdsSubject.onNext(ids)
        }
    }

    init {
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    var ids: List<String>
        get() {
            val json = sharedPreferences.getString(IDS_KEY, null) ?: return emptyList()
            val array = JSONArray(json)
            return List(array.length()) { array.getString(it) }
        }
        set(value) {
            sharedPreferences.edit().putString(IDS_KEY, JSONArray(value).toString()).apply()
        }

    val updatedIdsObservable: Observable<List<String>>
        get() = updatedIdsSubject

    companion object {
        private const val IDS_KEY = "richie.local_feed_id_list"
    }
}
