/*
 * Pairs a Page with its spread, its issue and a position in the issue that can drift from the
 * Page's own index. The first constructor wraps a page from the issue. The second builds a fresh
 * Page flagged as a slot ad, gives it placeholder 1×1 orientations, and keeps the SlotAdInfo whose
 * flight it serves. Most accessors delegate to the Page.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.HtmlOverlay;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Thumbnail;

import java.util.ArrayList;

public class PageViewModel {
    /**
     * Starts from the page's index and is raised by incrementIndexInIssue when slot ads are
     * inserted before it; the Page's own index is left unchanged.
     */
    private int mIndexInIssue;
    private final IssueViewModel mIssueViewModel;
    private final Page mPage;
    private final SlotAdInfo mSlotAdInfo;
    private final SpreadViewModel mSpreadViewModel;

    public PageViewModel(Page page, SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        this.mPage = page;
        this.mSpreadViewModel = spreadViewModel;
        this.mIssueViewModel = issueViewModel;
        this.mIndexInIssue = page.getIndexInIssue();
        this.mSlotAdInfo = null;
    }

    /**
     * Page size and the single thumbnail are both 1×1, and the loop only copies the one-element
     * array into the list.
     */
    private PageOrientation createPageOrientation(Orientation orientation, Page page) {
        int index = 0;
        PageOrientation pageOrientation = new PageOrientation();
        pageOrientation.setOrientation(orientation);
        pageOrientation.setPage(page);
        pageOrientation.setPageSize(new Size(1.0f, 1.0f));
        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setSize(new Size(1.0f, 1.0f));
        Thumbnail[] thumbnailArr = {thumbnail};
        ArrayList arrayList = new ArrayList(1);
        while (index < 1) {
            arrayList.add(thumbnailArr[index]);
            index++;
        }
        pageOrientation.setThumbnails(arrayList);
        return pageOrientation;
    }

    /**
     * Writes to mPage, which is the same object as page when called from the slot-ad constructor.
     */
    private void createSlotAdPageOrientations(Page page) {
        this.mPage.setPortraitPageOrientation(createPageOrientation(Orientation.PORTRAIT, page));
        this.mPage.setLandscapePageOrientation(createPageOrientation(Orientation.LANDSCAPE, page));
    }

    public String getAdID() {
        return this.mPage.getAdID();
    }

    public String getAnalyticsID() {
        return this.mPage.getAnalyticsID();
    }

    /**
     * Gives the position among non-ad pages of the Issue's own page list, which holds no slot-ad
     * pages, and -1 for ad pages or an unmatched GUID. For pages [content A, ad, content B], B
     * gets 1.
     */
    public int getContentIndexInIssue() {
        if (this.mPage.isAdPage()) {
            return -1;
        }
        int contentIndex = -1;
        for (Page page : this.mPage.getIssue().getPages()) {
            if (!page.isAdPage()) {
                contentIndex++;
                if (page.getGuid().equals(this.mPage.getGuid())) {
                    return contentIndex;
                }
            }
        }
        return -1;
    }

    public String getGuid() {
        return this.mPage.getGuid();
    }

    /**
     * One-based, so the -1 cases become 0.
     */
    public int getIndexForExternalUse() {
        return getContentIndexInIssue() + 1;
    }

    public String getIndexHtmlPathUrl(HtmlOverlay htmlOverlay) {
        return htmlOverlay.getIndexHtmlPathUrl(this.mPage);
    }

    public int getIndexInIssue() {
        return this.mIndexInIssue;
    }

    public IssueViewModel getIssue() {
        return this.mIssueViewModel;
    }

    /**
     * Null when the page has no article; getTitle behaves the same way.
     */
    public String getKicker() {
        Article article = this.mPage.getArticle();
        if (article == null) {
            return null;
        }
        return article.getKicker();
    }

    public Page getPage() {
        return this.mPage;
    }

    public PageOrientation getPageOrientation(Orientation orientation) {
        return this.mPage.getPageOrientation(orientation);
    }

    /**
     * Null for pages built by the first constructor.
     */
    public SlotAdFlight getSlotAdFlight() {
        SlotAdInfo slotAdInfo = this.mSlotAdInfo;
        if (slotAdInfo != null) {
            return slotAdInfo.getSlotAdFlight();
        }
        return null;
    }

    public SpreadViewModel getSpread() {
        return this.mSpreadViewModel;
    }

    public String getTitle() {
        Article article = this.mPage.getArticle();
        if (article == null) {
            return null;
        }
        return article.getTitle();
    }

    /**
     * Called by IssueViewModel.addSlotInfos for each page after an inserted slot-ad page.
     */
    public void incrementIndexInIssue() {
        this.mIndexInIssue++;
    }

    /**
     * True for ad pages from the issue and for every slot-ad page.
     */
    public boolean isAdPage() {
        return this.mPage.isAdPage() || this.mSlotAdInfo != null;
    }

    public IntSize maximumZoomedRenderSizeForOrientation(Orientation orientation, float scaleFactor) {
        return this.mPage.maximumZoomedRenderSizeForOrientation(orientation, scaleFactor);
    }

    public Size maximumZoomedViewSizeForOrientation(Orientation orientation, float scaleFactor) {
        return this.mPage.maximumZoomedViewSizeForOrientation(orientation, scaleFactor);
    }

    public Size thumbnailSizeForSpreadOrientation(Orientation orientation) {
        return this.mPage.thumbnailSizeForSpreadOrientation(orientation);
    }

    public String toString() {
        return "PageViewModel{mPage=" + this.mPage + ", mIndexInIssue=" + this.mIndexInIssue + '}';
    }

    /**
     * The Page gets the issue and index directly, and later insertions move only mIndexInIssue,
     * not the Page's index.
     */
    public PageViewModel(SlotAdInfo slotAdInfo, int indexInIssue, SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        Page page = new Page();
        this.mPage = page;
        page.setIssue(issueViewModel.getIssue());
        this.mPage.setSlotAdPage(true);
        this.mPage.setIndexInIssue(indexInIssue);
        this.mSpreadViewModel = spreadViewModel;
        this.mIssueViewModel = issueViewModel;
        createSlotAdPageOrientations(this.mPage);
        this.mSlotAdInfo = slotAdInfo;
        this.mIndexInIssue = indexInIssue;
    }
}
