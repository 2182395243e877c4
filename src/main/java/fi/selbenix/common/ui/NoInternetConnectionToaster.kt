/*
 * Runs run when NetworkStateProvider reports a connection. Otherwise it shows errorMessage in a
 * long toast and then runs runElse.
 */
package fi.selbenix.common.ui

import android.content.Context
import android.widget.Toast
import fi.selbenix.common.R
import fi.selbenix.common.networking.NetworkStateProvider

fun runIfInternet(
    context: Context?,
    errorMessage: Int = R.string.ui_richie_no_internet_connection,
    run: () -> Unit,
    runElse: () -> Unit
) {
    // A null context skips the check, since there is nothing to query or toast with.
    if (context == null) {
        run()
    } else if (NetworkStateProvider.isInternetConnectionAvailable(context)) {
        run()
    } else {
        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
        runElse()
    }
}
