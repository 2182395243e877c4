/*
 * Reports which app an article was shared to. Each ComponentName extra in the broadcast yields a
 * package name, which is passed to onArticleShared together with the article held in
 * currentArticle, and the field is then cleared.
 */
package fi.selbenix.maggio.library.news.analytics

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.event.onArticleShared
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle

class ArticleShareIntentReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Shared by all receiver instances. It must hold the article before the broadcast arrives,
         * or onArticleShared gets null.
         */
        var currentArticle: NewsArticleFeedArticle? = null
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        }
        val bundle = intent.extras
        if (bundle == null) {
            return
        }
        val keySet = bundle.keySet()
        // The chosen share target arrives as a ComponentName extra
        for (key in keySet) {
            try {
                val componentName = intent.extras?.get(key) as? ComponentName
                if (componentName != null) {
                    val packageName = componentName.packageName
                    onArticleShared(packageName, currentArticle)
                    // Cleared after reporting, so a second ComponentName in the same bundle would
                    // be reported with a null article.
                    currentArticle = null
                }
            } catch (exception: Exception) {
                // A failing extra is logged and skipped, and the loop goes on with the remaining
                // keys.
                Log.warn(exception)
            }
        }
    }
}
