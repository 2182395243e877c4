package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Spread extends BaseModel
{
    private Issue mIssue;

    private Page mLeftPage;
    private Page mRightPage;

    private int mIndexInIssue;

    private Orientation mForcedPageOrientation = Orientation.INVALID;

    public Spread() {
        /* JSON deserialization constructor */
    }

/* -- Creation -- */

    public Spread(@NonNull JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        if (json.has("leftPage")) {
            Page leftPage = new Page(json.getJSONObject("leftPage"));
            setLeftPage(leftPage);
        }

        if (json.has("rightPage")) {
            Page rightPage = new Page(json.getJSONObject("rightPage"));
            setRightPage(rightPage);
        }

        if (json.has("forcedPageOrientation")) {
            int orientationInt = json.getInt("forcedPageOrientation");
            mForcedPageOrientation = Orientation.fromInt(orientationInt);
        }

        mIndexInIssue = json.getInt("indexInIssue");
    }

/* -- Mutation -- */

    public void setLeftPage(Page leftPage) {
        mLeftPage = leftPage;
        leftPage.setSpread(this);
    }

    public void setRightPage(Page rightPage) {
        mRightPage = rightPage;
        rightPage.setSpread(this);
    }

    public void setIndexInIssue(int index) {
        mIndexInIssue = index;
    }

    public void setForcedPageOrientation(@Nullable Orientation orientation) {
        mForcedPageOrientation = orientation;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

/* -- Property Accessors -- */

    public boolean hasForcedPageOrientation() {
        return mForcedPageOrientation != Orientation.INVALID;
    }

    @Nullable
    public Orientation getForcedPageOrientation() {
        return mForcedPageOrientation;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public Page getLeftPage() {
        return mLeftPage;
    }

    public Page getRightPage() {
        return mRightPage;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public ArrayList<Page> getPages() {
        ArrayList<Page> result = new ArrayList<Page>();

        if (mLeftPage != null) {
            result.add(mLeftPage);
        }

        if (mRightPage != null) {
            result.add(mRightPage);
        }

        return result;
    }

    public int getPageCount() {
        if (mLeftPage != null && mRightPage != null) {
            return 2;
        } else if (mLeftPage != null) {
            return 1;
        } else if (mRightPage != null) {
            return 1;
        }

        throw new IllegalStateException("Spread doesn't have pages '" + this + "'");
    }

    public Page getFirstPage() {
        if (mLeftPage != null) {
            return mLeftPage;
        }

        if (mRightPage != null) {
            return mRightPage;
        }

        return null;
    }

    public Page getLastPage() {
        if (mRightPage != null) {
            return mRightPage;
        }

        if (mLeftPage != null) {
            return mLeftPage;
        }

        return null;
    }

    /**
     * @return true if this spread is eligible to use landscape layout for grid thumbnails.
     */
    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        if (mIssue == null) {
            Log.error("Issue is missing");
            return false;
        }

        return getPageCount() == 1 && getIssue().usesSpreadLayout() &&
                getFirstPage().wantsFullscreenLayout() &&
                getFirstPage().hasPageOrientationForOrientation(Orientation.LANDSCAPE);
    }

/* -- Public methods -- */

    public ArrayList<Size> allImageSizes(Page page, Orientation pageOrientation) {
        Issue issue = getIssue();

        Assertions.assertTrue(pageOrientation.isValid());
        Assertions.assertTrue(getPages().contains(page));

        if (issue == null) {
            Log.warn("Issue is null.");
            return null;
        }

        Assertions.assertTrue(issue.supportsPortrait() || issue.supportsLandscape());

        Size screenSize = issue.getScreenSizeForOrientation(pageOrientation);

        float maxWidth = screenSize.width;
        if (issue.usesSpreadLayout() && issue.supportsOrientation(pageOrientation)) {
            maxWidth *= 2;
        }

        Size boundingSize = new Size(maxWidth, screenSize.height);
        Rect boundingFrame = frameForBoundingSize(boundingSize, pageOrientation);

        // Spread height may differ from screen height, therefore use max width to derive page width
        // between the spread height.
        Rect pageSizeRect = frameForPage(page, new Size(maxWidth, boundingFrame.height()),
                pageOrientation, true, false, true, false);
        Size imageSize = Size.sizeFromRect(pageSizeRect);

        Size gridThumbnailSize = gridThumbnailSizeForPage(page, pageOrientation);

        ArrayList<Size> thumbnails = new ArrayList<>();
        thumbnails.add(imageSize);
        thumbnails.add(gridThumbnailSize);

        if (issue.usesSpreadLayout()) {
            if (issue.supportsOrientation(pageOrientation)) {
                // If the page has no own layout for the other orientation, add a grid thumbnail
                // size for it as well
                Orientation otherOrientation = pageOrientation.getOtherOrientation();

                if (!page.hasPageOrientationForOrientation(otherOrientation)) {
                    thumbnails.add(1, gridThumbnailSizeForPage(page, otherOrientation));
                }
            } else if (getShouldUseLandscapeLayoutForThumbnails()) {
                // We don't support the current orientation, check if we'll prepare a landscape
                // layout only thumbnail cache
                Orientation otherOrientation = pageOrientation.getOtherOrientation();
                // Here we assume that current orientation is landscape and the other one
                // in portrait.
                Assertions.assertTrue(otherOrientation == Orientation.PORTRAIT);
                Assertions.assertTrue(pageOrientation == Orientation.LANDSCAPE);
                Size otherOrientationThumbnailSize =
                        issue.boundingSizeForSpreadGridThumbnailsInOrientation(otherOrientation);

                Size boundingFrameSize = Size.sizeFromRect(
                        frameForBoundingSize(otherOrientationThumbnailSize, pageOrientation));

                Size spreadImageSize = new Size(otherOrientationThumbnailSize.width,
                        boundingFrameSize.height);

                Rect gridThumbnailRect = frameForPage(page, spreadImageSize,
                        pageOrientation, true, false, false, false);

                Size landscapeOnlyThumbnailSize = Size.sizeFromRect(gridThumbnailRect);
                thumbnails.add(landscapeOnlyThumbnailSize);
            }
        }

        return thumbnails;

    }

/**
 * Calculate a frame where the whole spread can fit in.
 *
 * The width and height are at most those of the passed boundingSize and depend on the ratio
 * between the boundingSize and spread bounds.
 *
 * @param boundingSize The max size of the frame the whole spread can fit in.
 * @param pageOrientation The orientation in which the whole spread should fit.
 * @return A rect representing the frame the whole spread can fit in.
 */
    public Rect frameForBoundingSize(Size boundingSize, Orientation pageOrientation) {

        boolean isValidSize = boundingSize.width > 0 && boundingSize.height > 0;
        Assertions.assertTrue(isValidSize);
        Assertions.assertTrue(pageOrientation.isValid());
        Assertions.assertTrue(getIssue() != null);

        Rect boundingFrame;

        if (getPageCount() == 1) {
            Page onlyPage = getFirstPage();

            Orientation orientation = pageOrientation;
            if (hasForcedPageOrientation()) {
                orientation = getForcedPageOrientation();
            }

            if (hasForcedPageOrientation() && getIssue().usesSpreadLayout()) {
                // When we force an orientation within a spread layout, we pretend the page is a spread
                boundingFrame = combinedFrameOfPages(boundingSize, orientation, true, onlyPage, onlyPage, null, null);

            } else {
                // Single page, given bounding box is the page bounding box
                boundingFrame = frameForPage(onlyPage, boundingSize, orientation, false, false, true, true);
            }

        } else {
            Assertions.assertTrue(getIssue().usesSpreadLayout());
            Assertions.assertTrue(getLeftPage() != null);
            Assertions.assertTrue(getRightPage() != null);

            Orientation orientation = hasForcedPageOrientation() ? getForcedPageOrientation() : pageOrientation;
            boundingFrame = combinedFrameOfPages(boundingSize, orientation, true, getLeftPage(), getRightPage(), null, null);
        }

        // Sanity check the bounding box width and height
        Assertions.assertTrue(boundingFrame.width() > 0 && boundingFrame.width() <= boundingSize.width);
        Assertions.assertTrue(boundingFrame.height() > 0 && boundingFrame.height() <= boundingSize.height);

        if (getPageCount() == 2) {
            // Ensure the spread frame's width is an even number

            // Making the width even
            double maxWidth = Math.ceil(boundingFrame.width() / 2.0f) * 2.0f;

            // If the bounding width is below the rounded-up width, round down instead
            if (boundingSize.width >= maxWidth) {
                boundingFrame.right = (int)(boundingFrame.left + maxWidth);
            } else {
                boundingFrame.right = (int)(Math.floor(boundingFrame.width() / 2.0f) * 2.0f);
            }
        }

        return boundingFrame;
    }


    /**
     * Calculate a frame for the given page within the spread.
     *
     * @param page The page to calculate the frame for.
     * @param boundingSize The max size of the frame the whole spread can fit in.
     * @param pageOrientation The orientation that the page should be cropped into.
     * @param fitWidth If fitWidth is true, a spread layout page is fitted into half of the bounding width.
     * @param centered If centered is true, we center our view independent of whether this page is on the left or the right.
     * @param fitToBounds If fitToBounds is true, we ensure that page will fit inside of bounding size.
     * @param useLandscapeThumbnail If useLandscapeThumbnail is true, we use landscape layout to display
     * spread thumbnails.
     * @return A rect representing the frame the whole page fits in.
     */
    public Rect frameForPage(Page page, Size boundingSize, Orientation pageOrientation,
                             boolean fitWidth, boolean centered, boolean fitToBounds,
                             boolean useLandscapeThumbnail) {

        Orientation orientation = pageOrientation;
        if (hasForcedPageOrientation()) {
            orientation = getForcedPageOrientation();
        }

        Rect frame = new Rect();

        // For single page spreads use the given bounding box, make sure centered even when it's a
        // wide page
        if (getPageCount() == 1 || centered) {
            float issueScreenWidth = getIssue().getScreenSizeForOrientation(pageOrientation).width;
            float maxWidth = issueScreenWidth / 2f;

            boolean smallerThanMaxWidth = boundingSize.width < maxWidth;

            boolean useLandscapeLayout = useLandscapeThumbnail && smallerThanMaxWidth
                    && getShouldUseLandscapeLayoutForThumbnails();
            if (useLandscapeLayout) {
                // Force landscape with only landscape layout thumbnails
                orientation = Orientation.LANDSCAPE;
            }

            Size boundingViewSize = boundingSize.copy();
            if (fitWidth && getIssue().usesSpreadLayout() && !useLandscapeLayout &&
                    !getFirstPage().wantsFullscreenLayout()) {
                // When we have a spread, the bounding box must be divided by two, too see the width
                // taken by one page (without this, position of page can be a bit weird because the
                // frame will be too wide).
                boundingViewSize.width = (int)(boundingViewSize.width / 2.0);
            }

            Size pageSize;
            if (page.wantsFullscreenLayout()) {
                // Fullscreen layout pages are kept 1px shorter than the bounds.
                pageSize = new Size(boundingViewSize.width, boundingViewSize.height - 1);
            } else {
                pageSize = page.scaledImageSize(boundingViewSize, orientation, fitToBounds);
            }

            frame.left = 0;
            frame.top = 0;
            frame.right = (int)pageSize.width;
            frame.bottom = (int)pageSize.height;

            // If we use landscape layout or the page wants fullscreen layout,
            // we just need to center.
            if (!getIssue().usesSpreadLayout() || useLandscapeLayout ||
                    page.wantsFullscreenLayout()) {
                frame.offsetTo( (int)((boundingSize.width - pageSize.width) / 2), 0 );
            } else {

                // Otherwise we're a left or right page and should be placed correctly relative to the spread.
                // If the page is centered, lay it out in the center.
                if (centered) {
                    frame.offsetTo( (int)((boundingSize.width - pageSize.width) / 2), 0 );
                }

                else {
                    // ..otherwise lay the left page from the left and the right page from the right.
                    int left;
                    if (page == getLeftPage()) {
                        left = (int)(boundingViewSize.width - pageSize.width);
                    }
                    else {
                        left = (int)(boundingViewSize.width);
                    }

                    frame.offsetTo(left, 0);
                }
            }
        }

        // For spreads use bounding box associated with shared frame
        else {
            Assertions.assertTrue(fitWidth);

            Rect leftFrame = new Rect(), rightFrame = new Rect();
            combinedFrameOfPages(boundingSize, orientation, fitToBounds, getLeftPage(), getRightPage(), leftFrame, rightFrame);
            frame = (page == getLeftPage() ? leftFrame : rightFrame);
        }

        // Make sure vertical layouting always centers the page
        frame.offsetTo(frame.left, (int)((boundingSize.height - frame.height()) / 2));

        return frame;
    }


    public Size gridThumbnailSizeForPage(Page page, Orientation pageOrientation) {
        Assertions.assertTrue(getIssue() != null);
        Assertions.assertTrue(getIssue().supportsPortrait() || getIssue().supportsLandscape());

        Size boundingSize = getIssue()
                .boundingSizeForSpreadGridThumbnailsInOrientation(pageOrientation);

        Rect spreadRect = frameForBoundingSize(boundingSize, pageOrientation);
        Size spreadSize = Size.sizeFromRect(spreadRect);

        Assertions.assertTrue(spreadSize.width <= boundingSize.width);
        Assertions.assertTrue(spreadSize.height <= boundingSize.height);

        Size spreadSizeWithWidth = new Size(boundingSize.width, spreadSize.height);
        Rect pageFrame = frameForPage(page, spreadSizeWithWidth, pageOrientation,
                true, false, true, false);
        return Size.sizeFromRect(pageFrame);
    }

/* -- Overriding BaseModel methods -- */


    @Override
    public void awakeFromJSONRepresentation(@NonNull JSONObject json) {
        super.awakeFromJSONRepresentation(json);

        Page left = getLeftPage();
        if (left != null) {
            left.awakeFromJSONRepresentation();
        }

        Page right = getRightPage();
        if (right != null) {
            right.awakeFromJSONRepresentation();
        }
    }

/* -- Overriding Object methods -- */

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Spread");
        builder.append('@');
        builder.append(Integer.toHexString(super.hashCode()));
        builder.append('{');

        builder.append(" indexInIssue=");
        builder.append(mIndexInIssue);

        builder.append(", ");
        builder.append("leftPage=");
        builder.append(mLeftPage != null ? mLeftPage.getIndexInIssue() : "none");

        builder.append(", ");
        builder.append("rightPage=");
        builder.append(mRightPage != null ? mRightPage.getIndexInIssue() : "none");

        if (hasForcedPageOrientation()) {
            builder.append(", ");
            builder.append("forcedPageOrientation=");
            builder.append(mForcedPageOrientation);
        }

        builder.append(" }");

        return builder.toString();
    }
/* -- JSON Parsing and deserialization -- */

    @Override
    public boolean isValidJSON(JSONObject json) throws JSONParsingException {
        if (!super.isValidJSON(json)) {
            return false;
        }

        // Either side may be blank, but not both

        boolean leftMissing = json.isNull("leftPage");
        boolean rightMissing = json.isNull("rightPage");
        if (leftMissing && rightMissing) {
            Log.error("Dictionary is missing keys 'leftPage' and/or 'rightPage', json: '" + json + "'.");
            return false;
        }

        return true;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();

        if (getLeftPage() != null) {
            json.put("leftPage", getLeftPage().jsonRepresentation());
        }

        if (getRightPage() != null) {
            json.put("rightPage", getRightPage().jsonRepresentation());
        }

        if (hasForcedPageOrientation()) {
            json.put("forcedPageOrientation", getForcedPageOrientation().toInt());
        }

        json.put("indexInIssue", mIndexInIssue);

        return json;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("indexInIssue");
        return keys;
    }

/* -- Private helper methods -- */

    private Rect combinedFrameOfPages(Size boundingSize, Orientation pageOrientation,
                                      boolean fitToBounds, Page leftPage, Page rightPage,
                                      @Nullable Rect leftPageFrame, @Nullable Rect rightPageFrame) {

        // Bounding size for layouting individual pages
        Size perPageBoundingSize = boundingSize.copy();
        perPageBoundingSize.width = (int)(perPageBoundingSize.width / 2.0);

        // Assume left and right pages will have the same bounding size
        Rect f0 = new Rect();
        Rect f1 = new Rect();

        Size sz = leftPage.scaledImageSize(perPageBoundingSize, pageOrientation, fitToBounds);

        f0.right = (int)sz.width;
        f0.bottom = (int)sz.height;

        int left = (int)(perPageBoundingSize.width - f0.width());
        int top = (int)((boundingSize.height - f0.height()) / 2);

        f0.offsetTo( left, top );

        sz = rightPage.scaledImageSize(perPageBoundingSize, pageOrientation, fitToBounds);
        f1.right = (int)sz.width;
        f1.bottom = (int)sz.height;
        f1.offsetTo(f0.right, (int)((boundingSize.height - f1.height()) / 2));

        // Get the combined frame of the two frames
        Rect result = new Rect(f0);
        result.union(f1);

        if (leftPageFrame != null) {
            leftPageFrame.set(f0);
        }

        if (rightPageFrame != null) {
            rightPageFrame.set(f1);
        }

        return result;
    }
}
