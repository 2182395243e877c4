package fi.selbenix.common.extensions

import android.annotation.SuppressLint
import android.content.SharedPreferences

/**
 * Helper function for SharedPreferences that executes the edits and asynchronously
 * commits them. The changes are guaranteed to be at least in-memory saved after
 * calling this method.
 */
inline fun SharedPreferences.editAndApply(editBlock: SharedPreferences.Editor.() -> Unit) {
    val edit = edit()
    editBlock(edit)
    edit.apply()
}

/**
 * Helper function for SharedPreferences that executes the edits and synchronously
 * commits them. The changes are guaranteed to be persisted on the disk storage after
 * calling this method. Warning! This method will block the thread calling it
 * while waiting for the commit to disk storage!
 */
@SuppressLint("ApplySharedPref")
inline fun SharedPreferences.editAndCommit(editBlock: SharedPreferences.Editor.() -> Unit) {
    val edit = edit()
    editBlock(edit)
    edit.commit()
}
