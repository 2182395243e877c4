package fi.selbenix.maggio.library.ui.editions

import android.content.Context
import androidx.appcompat.app.AlertDialog
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R

fun showEditionOpenErrorAlert(
    context: Context,
    info: EditionOpeningInfo? = null,
    dismiss: (() -> Unit)? = null
) {
    val localeContext = Provider.static.localeContext
    val builder = AlertDialog.Builder(context)
        .setTitle(
            if (info is EditionOpeningInfo.Title) {
                localeContext.getString(R.string.ui_error_issue_open_error, info.title)
            } else {
                localeContext.getString(R.string.ui_error_generic_issue_open_error)
            }
        )
        .setPositiveButton(localeContext.getString(R.string.ui_ok)) { _, _ ->
            dismiss?.invoke()
        }
        .setOnCancelListener {
            dismiss?.invoke()
        }
    builder.create().show()
}
