/*
 * Picks the label for an edition's action button: the read-issue string when the edition is
 * already downloaded, otherwise the download-issue string, both resolved through the locale
 * context.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

public class DownloadReadButtonTitleProvider(
    private val localeContext: LocaleContext,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
) {
    public fun buttonTitleForProduct(edition: Edition): String {
        // The choice rests only on the edition id's downloaded state, so the label may change
        // between calls.
        return if (downloadedEditionsProvider.isEditionDownloaded(edition.id)) {
            localeContext.getString(R.string.ui_read_issue_button_title)
        } else {
            localeContext.getString(R.string.ui_download_issue_button_title)
        }
    }
}
