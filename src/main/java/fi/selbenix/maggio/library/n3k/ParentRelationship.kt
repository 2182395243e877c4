/*
 * Links news articles into trees and drops top-level copies of nested ones. collectChildren groups
 * articles by publisherId, then appends each article that names a parent to every article carrying
 * that id, refusing links that would form a cycle. removeTopLevelDuplicatesOfChildItems finds
 * duplicates only through those children, so it should run after collectChildren has mutated the
 * articles.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem

fun collectChildren(items: List<NewsItem>): List<NewsItem> {
    val articles = items.flatMap {
        if (it is NewsArticle) {
            listOf(it)
        } else {
            listOf()
        }
    }

    // Several articles may share a publisherId, so each id maps to a list and a child is attached
    // to all of them.
    val parentChildRelations = mutableMapOf<String, MutableList<NewsArticle>>()
    articles.forEach {
        val publisherId = it.publisherId
        parentChildRelations.getOrPut(publisherId) { mutableListOf() }.add(it)
    }

    items.forEach { item ->
        val article = if (item is NewsArticle) item else null
        val parentPublisherId = article?.parent
        val children = parentPublisherId?.let { parentChildRelations[it] }

        if (article != null && parentPublisherId != null && children != null) {
            // Skips the link when the article itself or any descendant already has the parent id,
            // since attaching would make a loop.
            if (containsChild(article, parentPublisherId)) {
                Log.warn("Circular parent-child relationship between ${article.publisherId} and $parentPublisherId, breaking it")
            } else {
                children.forEach { newsArticle ->
                    val alreadyAdded = newsArticle.children?.find { it == article }
                    if (alreadyAdded == null) {
                        newsArticle.appendChild(article)
                    }
                }
            }
        }
    }

    // The list is returned unchanged; the work is the appendChild mutations on its articles.
    return items
}

fun containsChild(article: NewsArticle, publishedId: String): Boolean {
    if (article.publisherId == publishedId) {
        return true
    }

    return article.children.orEmpty().any { containsChild(it, publishedId) }
}

fun removeTopLevelDuplicatesOfChildItems(items: List<NewsItem>): List<NewsItem> {
    // Gathers the originalIndex of every descendant, at any depth, of each top-level article.
    val duplicatesInIndex = items.flatMap { item ->
        val topLevelItemChildren = item.topLevelDuplicatesOfChildItemsChildrenOfTopLevelItem()
        topLevelItemChildren
    }.map { it.originalIndex }.toSet()

    // Non-articles give a null index, which is never in the set, so they are kept.
    return items.filter {
        (it as? NewsArticle)?.originalIndex.let { !duplicatesInIndex.contains(it) }
    }
}

/**
 * Article can be at any level of depth in the article tree structure.
 */
private fun NewsItem.topLevelDuplicatesOfChildItemsChildren(): List<NewsArticle> {
    val article = this as? NewsArticle ?: return emptyList()
    val children = article.children ?: return emptyList()

    return children + children.flatMap { it.topLevelDuplicatesOfChildItemsChildren() }
}

/**
 * Article is expected to be a top level article
 */
private fun NewsItem.topLevelDuplicatesOfChildItemsChildrenOfTopLevelItem(): List<NewsArticle> {
    val article = this as? NewsArticle ?: return emptyList()
    val children = article.children.orEmpty()
    val grandChildren = (article.children ?: emptyList())
        .flatMap { it.topLevelDuplicatesOfChildItemsChildren() }
    return children + grandChildren
}
