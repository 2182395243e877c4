/*
 * Pairs a page's link list with its crossword data; either may be null.
 */
package fi.selbenix.maggio.reader.model

import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel

data class ContentData(
    val links: ArrayList<ContentDataLink>?,
    val crosswords: CrosswordsPageModel?,
)
