/*
 * Collects every image display item from a list of positioned articles. findImages takes each
 * article's display item in order and passes the list to findDisplayItemImages, which searches it
 * depth first.
 */
package fi.selbenix.maggio.library.n3k;

import java.util.ArrayList;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

public final class FeedStylingControllerKt {
  /**
   * Image items are added as they are found, and text, rectangle, spacer and video items add
   * nothing. Styling items are searched recursively through their children, so nested images keep
   * document order. Any other subtype throws NoWhenBranchMatchedException.
   */
  private static final List<DisplayItem.Image> findDisplayItemImages(List<? extends DisplayItem> items) {
    List<DisplayItem.Image> images = new ArrayList<>();
    for (DisplayItem item : items) {
      List<DisplayItem.Image> found;
      if (item instanceof DisplayItem.Image) {
        found = CollectionsKt.listOf((DisplayItem.Image) item);
      } else if (item instanceof DisplayItem.Text ||
          item instanceof DisplayItem.Rectangle ||
          item instanceof DisplayItem.Spacer ||
          item instanceof DisplayItem.Video) {
        found = CollectionsKt.emptyList();
      } else if (item instanceof DisplayItem.Styling) {
        found = findDisplayItemImages(((DisplayItem.Styling) item).getChildren());
      } else {
        throw new NoWhenBranchMatchedException();
      }
      images.addAll(found);
    }
    return images;
  }

  static final List<DisplayItem.Image> findImages(List<PositionedArticle> positionedArticles) {
    List<DisplayItem> displayItems = new ArrayList<>(positionedArticles.size());
    for (PositionedArticle positionedArticle : positionedArticles) {
      displayItems.add(positionedArticle.getPositionedItem().getDisplayItem());
    }
    return findDisplayItemImages(displayItems);
  }
}
