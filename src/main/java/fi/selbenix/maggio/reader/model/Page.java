/*
 * Models one page of an issue: it is built from a JSON object, holds up to two PageOrientation
 * children (portrait and landscape), and can write itself back to JSON. Each child gets a
 * back-reference through setPage, and the mPageOrientations list is rebuilt from the two fields
 * whenever either one changes. The owning Issue, Spread and Article are attached afterwards
 * through setters. The sizing methods assert that the Issue is set, then combine the chosen
 * PageOrientation's page size with the Issue's zoom factor, screen size and display environment.
 * Ad pages ask for a fullscreen layout, which skips the zoom scaling.
 */
package fi.selbenix.maggio.reader.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.MaggioGlobals;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Page extends BaseModel
{

    /**
     * Required key, read with getInt, so a missing or non-numeric value throws JSONException from
     * the constructor.
     */
    private int mIndexInIssue;

    @NonNull private String mGuid;

    @Nullable private String mAnalyticsID;

    @Nullable private String mAdID;

    /**
     * Only set through setSlotAdPage; it is neither read from nor written to JSON, yet it makes
     * isAdPage true on its own.
     */
    private boolean mIsSlotAdPage;

    /**
     * Runtime flag only; jsonRepresentationInternal does not write it.
     */
    private boolean mAdLoaded;

    private boolean mNoAdsAfter;

    @Nullable private PageOrientation mPortraitPageOrientation;

    @Nullable private PageOrientation mLandscapePageOrientation;

    /**
     * Derived from the two orientation fields with portrait first, so it holds zero, one or two
     * entries; updatePageOrientations replaces it with a new list each time.
     */
    @Nullable private ArrayList<PageOrientation> mPageOrientations;

    /**
     * The Spread, Issue and Article back-references are not serialized and must be set by the
     * owner after construction.
     */
    @Nullable private Spread mSpread;

    @Nullable private Issue mIssue;

    @Nullable private Article mArticle;

    /**
     * Every field keeps its Java default until the setters fill it, so mGuid stays null until
     * setGuid is called.
     */
    public Page() {
    }

    /**
     * The base class parses its own keys first. After that only index and guid are mandatory, and
     * every other key is read only when present.
     */
    public Page(@NonNull JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        mIndexInIssue = json.getInt(INDEX_IN_ISSUE_KEY);
        mGuid = json.getString(GUID_KEY);

        if (json.has(ANALYTICS_ID_KEY)) {
            mAnalyticsID = json.getString(ANALYTICS_ID_KEY);
        }
        if (json.has(AD_ID_KEY)) {
            mAdID = json.getString(AD_ID_KEY);
        }

        if (json.has(PORTRAIT_PAGE_ORIENTATION_KEY)) {
            JSONObject portraitJson = json.getJSONObject(PORTRAIT_PAGE_ORIENTATION_KEY);
            mPortraitPageOrientation = new PageOrientation(portraitJson);
            // Gives the child its back-reference to this page.
            mPortraitPageOrientation.setPage(this);
        }
        if (json.has(LANDSCAPE_PAGE_ORIENTATION_KEY)) {
            JSONObject landscapeJson = json.getJSONObject(LANDSCAPE_PAGE_ORIENTATION_KEY);
            mLandscapePageOrientation = new PageOrientation(landscapeJson);
            mLandscapePageOrientation.setPage(this);
        }
        // When the key is absent the flag stays false.
        if (json.has(NO_ADS_AFTER)) {
            mNoAdsAfter = json.getBoolean(NO_ADS_AFTER);
        }

        // Must run after both orientation fields are assigned, or the list would miss them.
        updatePageOrientations();
    }

    /**
     * @param maximumImageSize Target image max size.
     * @param orientation Current device orientation
     * @param forceScale If FALSE, will only shrink size to maximumImageSize param. If TRUE, will shrink size to
     * maximumImageSize as well as account for oversampling (for instance retina scale) if necessary to avoid blur.
     * @return Scaled image size fitting into maximumImageSize. This is NOT device pixel scale dependent.
     */
    @SuppressWarnings("IntegerMultiplicationImplicitCastToFloat")
    @Nullable
    public Size scaledImageSize(Size maximumImageSize, Orientation orientation, boolean forceScale) {
        // The casts truncate fractions, so a maximum of 1023.7 x 767.9 becomes 1023 x 767.
        return scaledImageSize((int)maximumImageSize.width, (int)maximumImageSize.height, orientation, forceScale);
    }

    /**
     * @param maximumImageWidth Target image max width.
     * @param maximumImageHeight Target image max height.
     * @param orientation Current device orientation
     * @param forceScale If FALSE, will only shrink size to maximumImageSize param. If TRUE, will shrink size to
     * maximumImageSize as well as account for oversampling (for instance retina scale) if necessary to avoid blur.
     * @return Scaled image size fitting into maximumImageWidth and maximumImageHeight. This is NOT
     * device pixel scale dependent.
     */
    public Size scaledImageSize(int maximumImageWidth, int maximumImageHeight, Orientation orientation,
                                                                                          boolean forceScale) {
        // getPageOrientation asserts the orientation exists, so a page lacking it fails here
        // rather than returning null.
        PageOrientation pageOrientation = this.getPageOrientation(orientation);
        Size imageSize = pageOrientation.getPageSize();
        // A zero or negative side would make fitting to the maximum box meaningless, so both sides
        // must be positive.
        Assertions.assertTrue(imageSize.width > 0 && imageSize.height > 0);

        if (!forceScale && imageSize.width <= maximumImageWidth && imageSize.height <= maximumImageHeight) {
            // The page already fits within the maximum size, so it is used as is without upscaling.
            return imageSize;
        }

        // With forceScale true this is reached even when the page already fits the box.
        Size scaledImageSize = imageSize.scaleToFitInSize(maximumImageWidth, maximumImageHeight);

        // The threshold is half the issue's screen width for this orientation; on a 1080-wide
        // screen a maximum width of 400 (below 540) triggers the second fit. This line
        // dereferences getIssue, so the Issue must be set.
        if (maximumImageWidth < this.getIssue().getScreenSizeForOrientation(orientation).width / 2) {
            // Rendering at less than half the screen width: fit the page size again into the scaled size.
            scaledImageSize = imageSize.scaleToFitInSize(scaledImageSize);
        }

        // Both scaled dimensions must be whole numbers.
        Assertions.assertTrue((int)scaledImageSize.width == scaledImageSize.width &&
                (int)scaledImageSize.height == scaledImageSize.height);
        return scaledImageSize;
    }

    @NonNull
    private IntSize maximumZoomedRenderSizeForOrientationLegacy(final Orientation orientation, Size size) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(this.getIssue() != null);
        Assertions.assertTrue(this.hasPageOrientationForOrientation(orientation));
        if (!this.wantsFullscreenLayout()) {
            size = size.scale(this.getIssue().getMaximumZoomFactor());
            return size.getIntSize();
        } else {
            return size.getIntSize();
        }
    }

    /**
     * Callers holding an earlier list from getPageOrientations keep the old contents, because a
     * new list is assigned here.
     */
    private void updatePageOrientations() {
        mPageOrientations = new ArrayList<PageOrientation>();

        if (mPortraitPageOrientation != null) {
            mPageOrientations.add(mPortraitPageOrientation);
        }

        if (mLandscapePageOrientation != null) {
            mPageOrientations.add(mLandscapePageOrientation);
        }
    }

    // BaseModel
    @Override
    public void awakeFromJSONRepresentation(final JSONObject object) {
        // After the base class, each present orientation child is awakened as well.
        super.awakeFromJSONRepresentation(object);

        if (mPortraitPageOrientation != null) {
            mPortraitPageOrientation.awakeFromJSONRepresentation();
        }
        if (mLandscapePageOrientation != null) {
            mLandscapePageOrientation.awakeFromJSONRepresentation();
        }
    }

    // Page
    @Nullable
    public String getAdID() {
        return mAdID;
    }

    // Page
    @Nullable
    public String getAnalyticsID() {
        return mAnalyticsID;
    }

    // Page
    @Nullable
    public Article getArticle() {
        return mArticle;
    }

    // Page
    @NonNull
    public String getGuid() {
        return mGuid;
    }

    // Page
    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    // Page
    @Nullable
    public Issue getIssue() {
        return mIssue;
    }

    // Page
    @Nullable
    public PageOrientation getLandscapePageOrientation() {
        return mLandscapePageOrientation;
    }

    // Page
    @NonNull
    public PageOrientation getPageOrientation(final Orientation orientation) {
        // Any value other than PORTRAIT returns the landscape child; the assertion limits valid
        // calls to an orientation whose child is non-null.
        Assertions.assertTrue(this.hasPageOrientationForOrientation(orientation));
        if (orientation == Orientation.PORTRAIT) {
            return mPortraitPageOrientation;
        } else {
            return mLandscapePageOrientation;
        }
    }

    // Page
    @Nullable
    public ArrayList<PageOrientation> getPageOrientations() {
        return mPageOrientations;
    }

    // Page
    @Nullable
    public PageOrientation getPortraitPageOrientation() {
        return mPortraitPageOrientation;
    }

    // Page
    @Nullable
    public Spread getSpread() {
        return mSpread;
    }

    // Page
    public boolean hasPageOrientationForOrientation(@NonNull final Orientation orientation) {
        // Orientation values other than PORTRAIT and LANDSCAPE always give false.
        if (orientation == Orientation.PORTRAIT) {
            return mPortraitPageOrientation != null;
        }

        if (orientation == Orientation.LANDSCAPE) {
            return mLandscapePageOrientation != null;
        }

        return false;
    }

    // Page
    public boolean isAdLoaded() {
        return mAdLoaded;
    }

    // Page
    public boolean isAdPage() {
        // A page counts as an ad when the JSON carried an adID or it was flagged as a slot ad.
        return mAdID != null || this.isSlotAdPage();
    }

    // Page
    public boolean isNoAdsAfter() {
        return mNoAdsAfter;
    }

    // Page
    public boolean isSlotAdPage() {
        return mIsSlotAdPage;
    }

    // BaseModel
    @Override
    public boolean isValidJSON(final JSONObject object) throws JSONParsingException {
        // At least one orientation key must hold a non-null value. isNull is true both for an
        // absent key and for a JSON null, and the logged error includes the whole object.
        if (!super.isValidJSON(object)) {
            return false;
        }

        if (!object.isNull(PORTRAIT_PAGE_ORIENTATION_KEY) ||
                !object.isNull(LANDSCAPE_PAGE_ORIENTATION_KEY)) {
            return true;
        }

        final String description = "Dictionary is missing keys '" + PORTRAIT_PAGE_ORIENTATION_KEY + "' and/or '" +
                LANDSCAPE_PAGE_ORIENTATION_KEY + "'";

        Log.error(description + ", json: '" + object + "'.");
        return false;
    }

    @NonNull
    private static final String INDEX_IN_ISSUE_KEY = "indexInIssue";

    @NonNull
    private static final String GUID_KEY = "guid";

    @NonNull
    private static final String ANALYTICS_ID_KEY = "analyticsID";

    @NonNull
    private static final String AD_ID_KEY = "adID";

    @NonNull
    private static final String PORTRAIT_PAGE_ORIENTATION_KEY = "portraitPageOrientation";

    @NonNull
    private static final String LANDSCAPE_PAGE_ORIENTATION_KEY = "landscapePageOrientation";

    @NonNull
    private static final String NO_ADS_AFTER = "noAdsAfter";

    // BaseModel
    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        // Index and noAdsAfter are always written, even when zero or false; string and orientation
        // keys appear only when non-null. The slot-ad flag, ad-loaded flag and back-references are
        // not written.
        JSONObject json = super.jsonRepresentationInternal();

        json.put(INDEX_IN_ISSUE_KEY, mIndexInIssue);

        if (mGuid != null) {
            json.put(GUID_KEY, mGuid);
        }
        if (mAnalyticsID != null) {
            json.put(ANALYTICS_ID_KEY, mAnalyticsID);
        }
        if (mAdID != null) {
            json.put(AD_ID_KEY, mAdID);
        }

        if (mPortraitPageOrientation != null) {
            JSONObject portraitJson = mPortraitPageOrientation.jsonRepresentation();
            json.put(PORTRAIT_PAGE_ORIENTATION_KEY, portraitJson);
        }
        if (mLandscapePageOrientation != null) {
            JSONObject landscapeJson = mLandscapePageOrientation.jsonRepresentation();
            json.put(LANDSCAPE_PAGE_ORIENTATION_KEY, landscapeJson);
        }

        json.put(NO_ADS_AFTER, mNoAdsAfter);

        return json;
    }

    public IntSize maximumZoomedRenderSizeForOrientation(final Orientation orientation, final float scaleHint) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(this.getIssue() != null);
        Assertions.assertTrue(this.hasPageOrientationForOrientation(orientation));
        PageOrientation pageOrientation = this.getPageOrientation(orientation);
        Size size = pageOrientation.getPageSize();
        // The native variant gets a factor from the display environment using the scale hint, the
        // original and current page sizes and the issue's maximum zoom.
        if (this.getIssue().isNativeRenderVariant()) {
            float factor = this.getIssue().getDisplayEnvironment().getMaxZoomedRenderScaleFactor(
                    scaleHint,
                    pageOrientation.getOriginalPageSize(),
                    size,
                    this.getIssue().getMaximumZoomFactor()
            );
            size = size.scale(factor);
            // If either side exceeds the canvas's maximum bitmap size, the size is fitted into a
            // square of that limit. For example, a limit of 4096 and a scaled height of 5000
            // triggers the fit.
            int maxCanvasSize = MaggioGlobals.CANVAS.getMaxBitmapSize();
            if (maxCanvasSize < size.width || maxCanvasSize < size.height) {
                size = size.scaleToFitInSize((double)maxCanvasSize, (double)maxCanvasSize);
            }
            return size.getIntSize();
        } else {
            // Other variants use the legacy rule, which ignores scaleHint.
            return maximumZoomedRenderSizeForOrientationLegacy(orientation, size);
        }
    }

    /**
     * Unlike the render size, the view size gets no canvas clamp and no legacy branch. Fullscreen
     * (ad) pages return the unscaled page size.
     */
    public Size maximumZoomedViewSizeForOrientation(final Orientation orientation, float scaleHint) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(this.getIssue() != null);
        Assertions.assertTrue(this.hasPageOrientationForOrientation(orientation));
        PageOrientation pageOrientation = this.getPageOrientation(orientation);
        Size size = pageOrientation.getPageSize();
        if (!this.wantsFullscreenLayout()) {
            float maxScaleFactor = this.getIssue().getDisplayEnvironment().getMaxZoomedViewScaleFactor(scaleHint, pageOrientation.getOriginalPageSize(), size, this.getIssue().getMaximumZoomFactor());
            return size.scale(maxScaleFactor);
        } else {
            return size;
        }
    }

    // BaseModel
    @Override
    public ArrayList<String> requiredJSONKeys() {
        // Adds index and guid to the base keys. The need for at least one orientation is checked
        // separately in isValidJSON, because either key alone is enough.
        ArrayList<String> keys = super.requiredJSONKeys();

        keys.add(INDEX_IN_ISSUE_KEY);
        keys.add(GUID_KEY);

        return keys;
    }

    public void setAdID(final String adID) {
        mAdID = adID;
    }

    // Page
    public void setAdLoaded(final boolean adLoaded) {
        mAdLoaded = adLoaded;
    }

    public void setAnalyticsID(final String analyticsID) {
        mAnalyticsID = analyticsID;
    }

    // Page
    public void setArticle(@NonNull final Article article) {
        mArticle = article;
    }

    // Page
    public void setGuid(final String guid) {
        mGuid = guid;
    }

    // Page
    public void setIndexInIssue(final int indexInIssue) {
        mIndexInIssue = indexInIssue;
    }

    // Page
    public void setIssue(@NonNull final Issue issue) {
        mIssue = issue;
    }

    // Page
    public void setLandscapePageOrientation(@NonNull final PageOrientation landscapePageOrientation) {
        // Clears the old child's back-reference before attaching the new one, then rebuilds the
        // list so it reflects the swap.
        if (mLandscapePageOrientation != null) {
            mLandscapePageOrientation.setPage(null);
        }
        mLandscapePageOrientation = landscapePageOrientation;
        mLandscapePageOrientation.setPage(this);
        updatePageOrientations();
    }

    // Page
    public void setNoAdsAfter(final boolean noAdsAfter) {
        mNoAdsAfter = noAdsAfter;
    }

    // Page
    public void setPortraitPageOrientation(@NonNull final PageOrientation portraitPageOrientation) {
        // Mirrors the landscape setter: the previous portrait child is detached, the new one
        // attached, and the list rebuilt.
        if (mPortraitPageOrientation != null) {
            mPortraitPageOrientation.setPage(null);
        }
        mPortraitPageOrientation = portraitPageOrientation;
        mPortraitPageOrientation.setPage(this);
        updatePageOrientations();
    }

    public void setSlotAdPage(final boolean slotAdPage) {
        mIsSlotAdPage = slotAdPage;
    }

    // Page
    public void setSpread(@NonNull final Spread spread) {
        mSpread = spread;
    }

    // Page
    public Size thumbnailSizeForSpreadOrientation(final Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(this.getIssue() != null);
        Assertions.assertTrue(this.getSpread() != null);

        // A spread with a forced orientation overrides the device orientation when choosing which
        // PageOrientation supplies the thumbnails.
        Orientation spreadOrientation = orientation;
        if (this.getSpread().hasForcedPageOrientation()) {
            spreadOrientation = this.getSpread().getForcedPageOrientation();
        }

        final PageOrientation pageOrientation = this.getPageOrientation(spreadOrientation);
        if (pageOrientation == null) {
            Log.warn("Page orientation is null.");
            return null;
        }

        final ArrayList<Thumbnail> thumbnails = pageOrientation.getThumbnails();

        // The list is assumed to be non-empty, since get(0) is used in every branch below.
        Assertions.assertTrue(thumbnails.size() > 0);

        final boolean hasPortrait = this.hasPageOrientationForOrientation(Orientation.PORTRAIT);
        final boolean hasLandscape = this.hasPageOrientationForOrientation(Orientation.LANDSCAPE);
        // Applies only when the page has no landscape child and the issue uses spread layout.
        final boolean portraitOnlySpread = hasPortrait && !hasLandscape && this.getIssue().usesSpreadLayout();
        final Thumbnail thumbnail;
        // The branch below tests the device orientation passed in, not the possibly forced
        // spreadOrientation.
        if (portraitOnlySpread) {
            if (orientation == Orientation.PORTRAIT) {
                // Portrait-only page in a spread layout uses its last thumbnail in portrait.
                thumbnail = thumbnails.get(thumbnails.size() - 1);
            } else {
                // Landscape in that case uses the first thumbnail.
                thumbnail = thumbnails.get(0);
            }
        } else {
            thumbnail = thumbnails.get(0);
        }

        return thumbnail.getSize();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Page@");
        // Uses the base hashCode in hex so separate Page instances can be told apart in logs.
        builder.append(Integer.toHexString(super.hashCode()));

        builder.append("{ indexInIssue=");
        builder.append(mIndexInIssue);

        if (mAdID != null) {
            builder.append(", adID=");
            builder.append(mAdID);
        }

        builder.append(", noAdsAfter=");
        builder.append(mNoAdsAfter);

        builder.append(" }");
        return builder.toString();
    }

    /**
     * Every ad page, whether it has an adID or is a slot ad, takes the fullscreen layout. The
     * zoom-size methods then return the page size without the zoom factor.
     */
    public boolean wantsFullscreenLayout() {
        return this.isAdPage();
    }

}
