/*
 * Builds one table-of-contents row as a lazy-list item lambda. It looks up the article by index in
 * the model's edition, remembers a click callback across recompositions, and hands both to
 * TableOfContentsItem. The callback is rebuilt only when onArticleClick or the article instance
 * changes, or when nothing is remembered yet.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import fi.selbenix.maggio.reader.editions.EditionsReaderModel
import fi.selbenix.maggio.reader.editions.LegacyArticle

/**
 * Content of one table of contents row; a click opens the first page of the article.
 */
internal class TableOfContentsDrawerTableOfContentsClosure1x1x1x1(
  private val model: EditionsReaderModel,
  private val onArticleClick: (Int) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    items: LazyItemScope,
    index: Int,
    composer: Composer,
    changedFlags: Int
  ) {
    var changedFlags = changedFlags
    // Bits 0x30 carry the index's change state; if neither is set, the composer is asked, giving
    // 0x20 for changed and 0x10 for same.
    if(changedFlags and 0x30 == 0) {
      changedFlags = changedFlags or if(composer.changed(index)) 0x20 else 0x10
    }
    // The body is skipped only when the masked bits equal 0x90 and the composer allows skipping.
    // For example, flags 0x90 skip, while 0xA0 gives 0x80 xor 0x90 = 0x10 and recomposes.
    if(changedFlags and 0x91 xor 0x90 == 0 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    // An index outside the articles list, or an element that is not a LegacyArticle, throws here.
    val article: LegacyArticle = (model.edition.articles[index] as LegacyArticle)
    composer.startReplaceableGroup(-1455155176)
    val inputChanged: Boolean = composer.changed(onArticleClick) or composer.changedInstance(article)
    val rememberedValue: Any? = composer.rememberedValue()
    // Composer.Empty means this slot has no stored value yet.
    return if(inputChanged or (rememberedValue === Composer.Empty)) {
      val value: () -> Unit = { this.onArticleClicked(onArticleClick, article) }
      composer.updateRememberedValue(value)
      // The group is closed in both branches before TableOfContentsItem runs, so the remembered
      // slot stays inside it.
      composer.endReplaceableGroup()
      TableOfContentsItem(article, value, composer, 0, 0)
    } else {
      composer.endReplaceableGroup()
      TableOfContentsItem(article, rememberedValue as Function0<Unit>, composer, 0, 0)
    }
  }

  private fun onArticleClicked(
    onArticleClick: (Int) -> Unit,
    article: LegacyArticle
  ) {
    // An article with no page ids makes first() throw.
    onArticleClick.invoke(article.pagesIds.first())
  }
}
