/*
 * Opens the Android share sheet for a news article. The article is either fetched first by
 * publisher id and content hash, or passed in already loaded. Both paths end in
 * shareWithArticleFeedArticle, which records a share-sheet event, stores the article in a static
 * field on ArticleShareIntentReceiver, and starts a chooser whose callback reaches that receiver.
 */
package fi.selbenix.maggio.library.news

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.onShareSheetOpen
import fi.selbenix.maggio.library.news.analytics.ArticleShareIntentReceiver

fun share(articleId: NewsArticleIdentification, context: Context) {
    // If no networking is provided, the destructured value is null and nothing is shared; fetch
    // errors are only logged.
    Provider.asyncOptionalSingle { newsNetworking }
            .subscribeBy(onSuccess = { (networking) ->
                networking?.articleFeedArticle(publisherId = articleId.publisherId, contentHash = articleId.contentHash)
                        ?.map { it.article }
                        ?.subscribeBy(onError = {
                            Log.warn("Failed to fetch article for $articleId: $it")
                        }, onSuccess = { article ->
                            shareWithArticleFeedArticle(article, context)
                        })
            })
}

fun shareWithArticleFeedArticle(article: NewsArticleFeedArticle, context: Context) {
    val articleURL = article.shareLinkUrl
    // Articles with a null or empty share link are silently not shared.
    if (articleURL.isNullOrEmpty()) return

    val shareText = "${article.title}\n\n${article.shareLinkUrl}"

    val sendIntent = Intent().apply {
        action = Intent.ACTION_SEND
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, article.title)
        putExtra(Intent.EXTRA_TEXT, shareText)
    }

    onShareSheetOpen(article)

    // This is set before the chooser starts because the receiver reads this shared field, and each
    // later share overwrites it.
    ArticleShareIntentReceiver.currentArticle = article

    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across every share.
    val pendingIntent = PendingIntent.getBroadcast(context, 0, Intent(context, ArticleShareIntentReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

    // Android fires this intent sender when the user picks a share target.
    val shareIntent = Intent.createChooser(sendIntent, null, pendingIntent.intentSender)
    context.startActivity(shareIntent)
}
