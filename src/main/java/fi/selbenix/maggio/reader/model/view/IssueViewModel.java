/*
 * Wraps an Issue for display by building one SpreadViewModel per spread, then a page list that
 * reuses the PageViewModels those spreads created, so both lists share the same objects.
 * addSlotInfos later inserts one-page slot-ad spreads into both lists and shifts the index of
 * every spread and page behind each insertion. Most other accessors delegate to the Issue.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class IssueViewModel {
    private final Issue mIssue;
    private final List<PageViewModel> mPages;
    private final List<SpreadViewModel> mSpreads;

    public IssueViewModel(Issue issue) {
        this.mIssue = issue;
        // Spreads must be built first, because createPageViewModels looks each page up in
        // mSpreads, which is still null before this line.
        this.mSpreads = createSpreadViewModels(this.mIssue.getSpreads(), this);
        this.mPages = createPageViewModels(this.mIssue.getPages());
    }

    /**
     * Pages are matched to spreads by object identity. A page that no spread holds throws
     * IllegalStateException, and the first spread holding it wins.
     */
    private List<PageViewModel> createPageViewModels(List<Page> list) {
        ArrayList arrayList = new ArrayList();
        for (Page page : list) {
            PageViewModel pageViewModel = null;
            Iterator<SpreadViewModel> it = this.mSpreads.iterator();
            while (true) {
                if (it.hasNext()) {
                    pageViewModel = it.next().getPageViewModelForPage(page);
                    if (pageViewModel != null) {
                        break;
                    }
                } else {
                    break;
                }
            }
            if (pageViewModel == null) {
                throw new IllegalStateException("No page view model found for page.");
            }
            arrayList.add(pageViewModel);
        }
        return arrayList;
    }

    private List<SpreadViewModel> createSpreadViewModels(List<Spread> list, IssueViewModel issueViewModel) {
        ArrayList arrayList = new ArrayList();
        Iterator<Spread> it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(new SpreadViewModel(it.next(), issueViewModel));
        }
        return arrayList;
    }

    /**
     * Each info's spread index refers to the list before any insertion, and adding the count
     * inserted so far keeps ascending infos aimed at the right spread. For infos at 2 and 5, the
     * first inserts at 2, original spread 5 moves to 6, and the second uses 5 + 1 = 6.
     */
    public void addSlotInfos(List<SlotAdInfo> list) {
        Iterator<SlotAdInfo> it = list.iterator();
        int insertedCount = 0;
        while (it.hasNext()) {
            SlotAdInfo slotAdInfo = it.next();
            // Spread indexes in the infos don't account for slot spreads inserted earlier
            int spreadIndex = slotAdInfo.getSpreadIndex() + insertedCount;
            // The ad page takes the page index of the spread currently at that position, so it
            // lands just before that spread's first page. An index equal to the spread count makes
            // get throw IndexOutOfBoundsException.
            int indexInIssue = this.mSpreads.get(spreadIndex).getFirstPage().getIndexInIssue();
            SpreadViewModel spreadViewModel = new SpreadViewModel(slotAdInfo, spreadIndex, indexInIssue, this);
            this.mPages.add(indexInIssue, spreadViewModel.getLeftPage());
            this.mSpreads.add(spreadIndex, spreadViewModel);
            // Exactly one spread and one page were added, so every later spread and each of its
            // pages shift by one.
            int followingIndex = spreadIndex + 1;
            while (followingIndex < this.mSpreads.size()) {
                SpreadViewModel followingSpread = this.mSpreads.get(followingIndex);
                followingSpread.incrementIndexInIssue();
                Iterator<PageViewModel> pageIterator = followingSpread.getPages().iterator();
                while (pageIterator.hasNext()) {
                    pageIterator.next().incrementIndexInIssue();
                }
                followingIndex++;
            }
            insertedCount++;
        }
    }

    public String getAdSlotName() {
        return this.mIssue.getAdSlotName();
    }

    public File getAdsContainerPath() {
        return this.mIssue.getAdsContainerPath();
    }

    public List<Article> getArticlesForToc() {
        ArrayList<Article> articlesForToc = this.mIssue.getArticlesForToc();
        // A null list from the Issue becomes a new empty list.
        return articlesForToc != null ? articlesForToc : new ArrayList();
    }

    public String getGuid() {
        return this.mIssue.getGUID();
    }

    public String getID() {
        return this.mIssue.getID();
    }

    public Issue getIssue() {
        return this.mIssue;
    }

    public File getIssueBasePath() {
        return this.mIssue.getIssueBasePath();
    }

    public String getProduct() {
        return this.mIssue.getProduct();
    }

    public String getProductName() {
        return this.mIssue.getProductName();
    }

    public String getProductTag() {
        return this.mIssue.getProductTag();
    }

    public Date getPublishDate() {
        return this.mIssue.getPublishDate();
    }

    /**
     * Uses the same positions as getSpreads, including inserted slot-ad spreads.
     */
    public SpreadViewModel getSpread(int index) {
        return this.mSpreads.get(index);
    }

    /**
     * Returns a snapshot array, so later insertions are not reflected in it.
     */
    public SpreadViewModel[] getSpreads() {
        List<SpreadViewModel> list = this.mSpreads;
        return list.toArray(new SpreadViewModel[list.size()]);
    }

    public String getTitle() {
        return this.mIssue.getTitle();
    }

    /**
     * Only slot-ad spreads are touched, and each failure is logged inside AdsPrivateApi rather
     * than thrown.
     */
    public void invalidateSlotAdFlights() {
        for (SpreadViewModel spreadViewModel : this.mSpreads) {
            if (spreadViewModel.isSlotAdSpread()) {
                spreadViewModel.invalidateSlotAdFlight();
            }
        }
    }

    /**
     * The count includes inserted slot-ad pages.
     */
    public int pageCount() {
        return this.mPages.size();
    }

    public Size sizeOfGridThumbnailInOrientation(Orientation orientation) {
        return this.mIssue.sizeOfGridThumbnailInOrientation(orientation);
    }

    public int spreadCount() {
        return this.mSpreads.size();
    }

    public String toString() {
        return "IssueViewModel{mIssue=" + this.mIssue + ", mSpreads=" + this.mSpreads + ", mPages=" + this.mPages + '}';
    }

    public boolean usesSpreadLayout() {
        return this.mIssue.usesSpreadLayout();
    }

    /**
     * Matches by GUID string rather than identity, and returns null when nothing matches.
     */
    public PageViewModel getPage(Page page) {
        for (PageViewModel pageViewModel : this.mPages) {
            if (page.getGuid().equals(pageViewModel.getPage().getGuid())) {
                return pageViewModel;
            }
        }
        return null;
    }

    public boolean supportsLandscape() {
        return this.mIssue.supportsLandscape();
    }

    public boolean supportsPortrait() {
        return this.mIssue.supportsPortrait();
    }

    /**
     * Indexes into the page list that includes slot-ad pages.
     */
    public PageViewModel getPage(int index) {
        return this.mPages.get(index);
    }
}
