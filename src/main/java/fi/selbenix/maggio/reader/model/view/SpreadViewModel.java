/*
 * Wraps a Spread and owns a PageViewModel for each of its pages, and its first, last, left and
 * right lookups map the Spread's Page objects back to those view models by identity. A second
 * constructor builds a one-page slot-ad spread around a fresh Spread whose forced orientation is
 * INVALID. The spread keeps its own index in the issue, which IssueViewModel shifts as slot ads
 * are inserted.
 */
package fi.selbenix.maggio.reader.model.view;

import android.graphics.Rect;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SpreadViewModel {
    private int mIndexInIssue;
    private final List<PageViewModel> mPageViewModels;
    private final SlotAdInfo mSlotAdInfo;
    private final Spread mSpread;

    /**
     * Page view models receive this while the constructor is still running, but they only store
     * it, so the fields not yet assigned are never read.
     */
    public SpreadViewModel(Spread spread, IssueViewModel issueViewModel) {
        this.mSpread = spread;
        this.mPageViewModels = createPageViewModels(spread.getPages(), issueViewModel);
        this.mSlotAdInfo = null;
        this.mIndexInIssue = spread.getIndexInIssue();
    }

    private List<PageViewModel> createPageViewModels(List<Page> list, IssueViewModel issueViewModel) {
        ArrayList arrayList = new ArrayList();
        Iterator<Page> it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(new PageViewModel(it.next(), this, issueViewModel));
        }
        return arrayList;
    }

    /**
     * The four flags pass through unchanged to Spread.frameForPage along with the wrapped Page.
     */
    public Rect frameForPage(PageViewModel pageViewModel, Size size, Orientation orientation, boolean firstFlag, boolean secondFlag, boolean thirdFlag, boolean fourthFlag) {
        return this.mSpread.frameForPage(pageViewModel.getPage(), size, orientation, firstFlag, secondFlag, thirdFlag, fourthFlag);
    }

    /**
     * Null when the Spread's first page has no view model here.
     */
    public PageViewModel getFirstPage() {
        return getPageViewModelForPage(this.mSpread.getFirstPage());
    }

    public Orientation getForcedPageOrientation() {
        return this.mSpread.getForcedPageOrientation();
    }

    public int getIndexInIssue() {
        return this.mIndexInIssue;
    }

    public PageViewModel getLastPage() {
        return getPageViewModelForPage(this.mSpread.getLastPage());
    }

    public PageViewModel getLeftPage() {
        return getPageViewModelForPage(this.mSpread.getLeftPage());
    }

    public int getPageCount() {
        return this.mSpread.getPageCount();
    }

    /**
     * Uses an identity comparison, so a different Page object with the same GUID is not found;
     * null input and no match both give null.
     */
    public PageViewModel getPageViewModelForPage(Page page) {
        if (page == null) {
            return null;
        }
        for (PageViewModel pageViewModel : this.mPageViewModels) {
            if (pageViewModel.getPage() == page) {
                return pageViewModel;
            }
        }
        return null;
    }

    /**
     * Returns the live list, not a copy, and IssueViewModel walks it to shift page indexes.
     */
    public List<PageViewModel> getPages() {
        return this.mPageViewModels;
    }

    public PageViewModel getRightPage() {
        return getPageViewModelForPage(this.mSpread.getRightPage());
    }

    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        return this.mSpread.getShouldUseLandscapeLayoutForThumbnails();
    }

    public Spread getSpread() {
        return this.mSpread;
    }

    public boolean hasForcedPageOrientation() {
        return this.mSpread.hasForcedPageOrientation();
    }

    public void incrementIndexInIssue() {
        this.mIndexInIssue++;
    }

    /**
     * A no-op on ordinary spreads.
     */
    public void invalidateSlotAdFlight() {
        SlotAdInfo slotAdInfo = this.mSlotAdInfo;
        if (slotAdInfo == null) {
            return;
        }
        AdsPrivateApi.invalidateSlotAdFlight(slotAdInfo.getSlotAdFlight());
    }

    /**
     * True only for spreads built by the slot-ad constructor.
     */
    public boolean isSlotAdSpread() {
        return this.mSlotAdInfo != null;
    }

    /**
     * Reads the Page behind getLastPage, so the Spread's last page must have a view model here or
     * this throws NullPointerException.
     */
    public boolean noAdsAfter() {
        return getLastPage().getPage().isNoAdsAfter();
    }

    public String toString() {
        StringBuilder builder = new StringBuilder("SpreadViewModel{mSpread=");
        builder.append(this.mSpread);
        builder.append(", mPageViewModels=");
        builder.append(this.mPageViewModels);
        builder.append(", mSlotAdInfo=");
        builder.append(this.mSlotAdInfo);
        builder.append(", mIndexInIssue=");
        builder.append(this.mIndexInIssue);
        builder.append('}');
        return builder.toString();
    }

    /**
     * indexInIssue is the spread position and pageIndexInIssue the page position. Only the left
     * page is set on the new Spread, and the page view model is built before mSpread is assigned.
     */
    public SpreadViewModel(SlotAdInfo slotAdInfo, int indexInIssue, int pageIndexInIssue, IssueViewModel issueViewModel) {
        ArrayList arrayList = new ArrayList();
        this.mPageViewModels = arrayList;
        PageViewModel pageViewModel = new PageViewModel(slotAdInfo, pageIndexInIssue, this, issueViewModel);
        arrayList.add(pageViewModel);
        Spread spread = new Spread();
        this.mSpread = spread;
        spread.setIndexInIssue(indexInIssue);
        this.mSpread.setForcedPageOrientation(Orientation.INVALID);
        this.mSpread.setLeftPage(pageViewModel.getPage());
        this.mSpread.setIssue(issueViewModel.getIssue());
        this.mSlotAdInfo = slotAdInfo;
        this.mIndexInIssue = indexInIssue;
    }
}
