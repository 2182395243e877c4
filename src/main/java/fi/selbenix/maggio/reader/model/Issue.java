/*
 * Holds an edition's metadata, articles, pages, spreads and ad infos, and converts them to and
 * from JSON. The JSON constructor gathers the pages from the spreads and sorts both lists by
 * stored index, and jsonRepresentationInternal writes the same keys back. An issue built from
 * metadata instead gets its pages and spreads from setArticles, which numbers the pages and lays
 * them out according to the spread-layout flag set before it. Screen sizes come from a display
 * environment shared by all issues, so configure must be called before any size method. The
 * on-device paths are not part of the JSON.
 */
package fi.selbenix.maggio.reader.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An edition as the reader presents it: its articles, their pages and the spreads the pages are
 * laid out in. Parsed from the edition's metadata XML ({@link IssueXMLParser}), then kept on disk
 * as JSON ({@link #jsonRepresentation()}, {@link #loadIssue(File)}).
 */
public class Issue extends BaseModel
{
    public static final int CURRENT_FILE_FORMAT_VERSION = 1;
    public static final int ARCHIVE_VERSION_MINIMUM = 1;
    public static final int METADATA_VERSION_MINIMUM = 1;

    /** Columns and spacing (px) of the spread thumbnail grid. */
    public static final int GRID_PORTRAIT_COLUMNS = 2;
    /**
     * The spacing lies between cells and at both outer edges, so n columns use n + 1 spacings.
     */
    public static final int GRID_CELL_SPACING = 16;

    /** The variant whose pages are drawn by the native renderer from MDF files. */
    private static final String NATIVE_RENDER_VARIANT = "m2021";

    /**
     * Static, so one configure call serves every issue; it stays null until configure is called.
     */
    private static DisplayEnvironment sDisplayEnvironment;

    private String mID;
    private String mGUID;
    private int mMetadataVersion;
    private int mPackageVersion;
    private String mVariantName;
    private String mProductName;
    private String mProductTag;
    private String mProduct;
    private Date mPublishDate;
    private boolean mSupportsZooming;
    private float mMaximumZoomFactor = 1;
    private boolean mUsesSpreadLayout;
    private boolean mSupportsPortrait;
    private boolean mSupportsLandscape;
    private String mAdSlotName;
    private String mTitle;
    private String mLongDescription;
    private String mCommonBitmapStorePath;
    private boolean mMandatoryPagesProcessed;

    /**
     * Empty until filled by the JSON constructor, or by setArticles and setAdInfos.
     */
    private ArrayList<Article> mArticles = new ArrayList<>();
    private ArrayList<Page> mPages = new ArrayList<>();
    private ArrayList<Spread> mSpreads = new ArrayList<>();
    private HashMap<String, AdInfo> mAdInfos = new HashMap<>();

    /* Where the edition's files are on this device, set after loading */
    private File mIssueBasePath;
    private File mAdsContainerPath;

    public Issue() {
    }

    public Issue(@NonNull JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        // Optional strings fall back to null. org.json's put drops a key whose value is null, so
        // null fields written out come back as null here.
        mID = json.optString("id", null);
        // guid, the two versions, spreads and articles are read with getters that throw
        // JSONException when the key is missing; the other keys have defaults.
        mGUID = json.getString("guid");
        mMetadataVersion = json.getInt("metadataVersion");
        mPackageVersion = json.getInt("packageVersion");
        mVariantName = json.optString("variantName", null);
        mProductName = json.optString("productName", null);
        mProductTag = json.optString("productTag", null);
        mProduct = json.optString("product", null);
        if (json.has("publishDate")) {
            // Stored as milliseconds since the epoch.
            mPublishDate = new Date(json.getLong("publishDate"));
        }
        mSupportsZooming = json.optBoolean("supportsZooming");
        mMaximumZoomFactor = (float) json.optDouble("maximumZoomFactor", 1);
        mUsesSpreadLayout = json.optBoolean("usesSpreadLayout");
        mSupportsPortrait = json.optBoolean("supportsPortrait");
        mSupportsLandscape = json.optBoolean("supportsLandscape");
        mAdSlotName = json.optString("adSlotName", null);
        mTitle = json.optString("title", null);
        mLongDescription = json.optString("longDescription", null);
        mCommonBitmapStorePath = json.optString("commonBitmapStorePath", null);
        mMandatoryPagesProcessed = json.optBoolean("mandatoryPagesProcessed");

        for (JSONObject spreadJSON : jsonObjectArray(json.getJSONArray("spreads"))) {
            Spread spread = new Spread(spreadJSON);
            spread.setIssue(this);
            for (Page page : spread.getPages()) {
                page.setIssue(this);
                mPages.add(page);
            }
            mSpreads.add(spread);
        }
        // Sorting by stored index puts spreads and pages in reading order, whatever order the JSON
        // arrays had.
        Collections.sort(mSpreads, Comparator.comparingInt(Spread::getIndexInIssue));
        Collections.sort(mPages, Comparator.comparingInt(Page::getIndexInIssue));

        for (JSONObject articleJSON : jsonObjectArray(json.getJSONArray("articles"))) {
            Article article = new Article(articleJSON);
            article.setIssue(this);
            mArticles.add(article);
        }

        // Ad infos are optional, unlike spreads and articles, which getJSONArray requires.
        for (JSONObject adInfoJSON : jsonObjectArray(json.optJSONArray("adInfos"))) {
            AdInfo adInfo = new AdInfo(adInfoJSON);
            // A later ad info with the same identifier replaces the earlier one.
            mAdInfos.put(adInfo.getIdentifier(), adInfo);
        }
    }

    /**
     * Reads an issue from the JSON file that {@link #jsonRepresentation()} was written to.
     */
    public static Issue loadIssue(File file) throws IOException, JSONException, JSONParsingException {
        byte[] bytes;
        try (FileInputStream stream = new FileInputStream(file)) {
            // The buffer is sized to the file. read may return fewer bytes than asked, so the loop
            // goes on until the buffer is full or the stream ends.
            bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int count = stream.read(bytes, read, bytes.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
        }

        // The bytes are decoded as UTF-8 and parsed, and the awake step is then run on the new
        // issue.
        Issue issue = new Issue(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
        issue.awakeFromJSONRepresentation();
        return issue;
    }

    /**
     * Sets the screen sizes and memory limits of this device, used for laying out all issues.
     */
    public static void configure(DisplayEnvironment displayEnvironment) {
        // Takes effect for every issue, including those already loaded, because the field is
        // static.
        sDisplayEnvironment = displayEnvironment;
    }

    @Override
    public void awakeFromJSONRepresentation(JSONObject json) {
        super.awakeFromJSONRepresentation(json);

        // After the base class, spreads and then articles run their own awake step.
        for (Spread spread : mSpreads) {
            spread.awakeFromJSONRepresentation();
        }
        for (Article article : mArticles) {
            article.awakeFromJSONRepresentation();
        }
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        // The same keys the constructor reads with the throwing getters.
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("guid");
        keys.add("metadataVersion");
        keys.add("packageVersion");
        keys.add("spreads");
        keys.add("articles");
        return keys;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();

        json.put("id", mID);
        json.put("guid", mGUID);
        json.put("metadataVersion", mMetadataVersion);
        json.put("packageVersion", mPackageVersion);
        json.put("variantName", mVariantName);
        json.put("productName", mProductName);
        json.put("productTag", mProductTag);
        json.put("product", mProduct);
        if (mPublishDate != null) {
            // Written only when set, matching the constructor, which reads it only when present.
            json.put("publishDate", mPublishDate.getTime());
        }
        json.put("supportsZooming", mSupportsZooming);
        json.put("maximumZoomFactor", mMaximumZoomFactor);
        json.put("usesSpreadLayout", mUsesSpreadLayout);
        json.put("supportsPortrait", mSupportsPortrait);
        json.put("supportsLandscape", mSupportsLandscape);
        json.put("adSlotName", mAdSlotName);
        json.put("title", mTitle);
        json.put("longDescription", mLongDescription);
        json.put("commonBitmapStorePath", mCommonBitmapStorePath);
        json.put("mandatoryPagesProcessed", mMandatoryPagesProcessed);

        JSONArray spreads = new JSONArray();
        for (Spread spread : mSpreads) {
            spreads.put(spread.jsonRepresentation());
        }
        json.put("spreads", spreads);

        JSONArray articles = new JSONArray();
        for (Article article : mArticles) {
            articles.put(article.jsonRepresentation());
        }
        json.put("articles", articles);

        // Written in the map's iteration order, which a HashMap does not fix; this does not matter
        // on reading, because ad infos are keyed by identifier there.
        JSONArray adInfos = new JSONArray();
        for (AdInfo adInfo : mAdInfos.values()) {
            adInfos.put(adInfo.jsonRepresentation());
        }
        json.put("adInfos", adInfos);

        return json;
    }

/* -- Articles, pages and spreads -- */

    /**
     * Sets the articles in reading order. Their pages become the issue's pages, which are then
     * laid out in spreads.
     */
    public void setArticles(ArrayList<Article> articles) {
        // The caller's list becomes the article list, and the pages are renumbered from 0 in
        // article order, replacing any earlier page list.
        mArticles = articles;
        mPages = new ArrayList<>();
        for (Article article : articles) {
            for (Page page : article.getPages()) {
                page.setIndexInIssue(mPages.size());
                page.setIssue(this);
                mPages.add(page);
            }
        }
        // Spreads depend on mUsesSpreadLayout at this point, so setUsesSpreadLayout must be called
        // before setArticles.
        layoutSpreads();
    }

    /*
     * With the spread layout the first page is alone on the right, the following pages are paired
     * left and right, and an article that starts on the right leaves its left side empty. Ad pages
     * fill a spread alone. Without the spread layout each page is a spread of its own.
     */
    private void layoutSpreads() {
        // For example, with the spread layout and pages 0 to 4, where page 3 opens a
        // FIRST_PAGE_ON_RIGHT article: page 0 is alone on the right of spread 0, and pages 1 and 2
        // share spread 1. Page 3 is then alone on the right of spread 2, and page 4 opens spread 3
        // on the left.
        mSpreads = new ArrayList<>();
        Spread open = null;

        for (Page page : mPages) {
            // A fullscreen page, or any page without the spread layout, gets a spread of its own
            // on the left. It also closes any half-filled spread, which keeps only its left page.
            if (!mUsesSpreadLayout || page.wantsFullscreenLayout()) {
                open = null;
                Spread spread = newSpread();
                spread.setLeftPage(page);
                continue;
            }

            Article article = page.getArticle();
            // The issue's first page, or the first page of an article marked to start on the
            // right, counts as starting on the right. This matters only when no spread is open,
            // since an open spread takes the next page on its right anyway.
            boolean startsOnRight = page.getIndexInIssue() == 0 || (article != null &&
                    article.getFirstPage() == page &&
                    article.getSpreadLayoutMode() == Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT);

            if (open == null) {
                Spread spread = newSpread();
                if (startsOnRight) {
                    spread.setRightPage(page);
                } else {
                    spread.setLeftPage(page);
                    // A left page keeps its spread open for the next page.
                    open = spread;
                }
            } else {
                open.setRightPage(page);
                open = null;
            }
        }
    }

    private Spread newSpread() {
        Spread spread = new Spread();
        spread.setIssue(this);
        // Indexes follow creation order, and the spread is in the list before its pages are set.
        spread.setIndexInIssue(mSpreads.size());
        mSpreads.add(spread);
        return spread;
    }

    public ArrayList<Page> getPages() {
        return mPages;
    }

    public ArrayList<Spread> getSpreads() {
        return mSpreads;
    }

    /**
     * A new list of the articles marked for the table of contents that have at least one page.
     */
    public ArrayList<Article> getArticlesForToc() {
        ArrayList<Article> articles = new ArrayList<>();
        for (Article article : mArticles) {
            if (article.isShownInToc() && !article.getPages().isEmpty()) {
                articles.add(article);
            }
        }
        return articles;
    }

    public void setAdInfos(HashMap<String, AdInfo> adInfos) {
        mAdInfos = adInfos;
    }

    public ArrayList<String> getAdIdentifiers() {
        // A copy of the keys, in no fixed order.
        return new ArrayList<>(mAdInfos.keySet());
    }

    @Nullable
    public AdInfo getAdInfo(String identifier) {
        // Null for an unknown identifier.
        return mAdInfos.get(identifier);
    }

/* -- Screen and layout -- */

    public DisplayEnvironment getDisplayEnvironment() {
        return sDisplayEnvironment;
    }

    public Size getScreenPortraitSize() {
        return sDisplayEnvironment.getScreenPortraitSize();
    }

    public Size getScreenLandscapeSize() {
        return sDisplayEnvironment.getScreenLandscapeSize();
    }

    public Size getScreenSizeForOrientation(Orientation orientation) {
        // Anything but LANDSCAPE, including null, gets the portrait size.
        return orientation == Orientation.LANDSCAPE ? getScreenLandscapeSize() : getScreenPortraitSize();
    }

    public boolean supportsOrientation(Orientation orientation) {
        if (orientation == Orientation.PORTRAIT) {
            return mSupportsPortrait;
        }
        if (orientation == Orientation.LANDSCAPE) {
            return mSupportsLandscape;
        }
        // Orientations other than portrait and landscape are unsupported.
        return false;
    }

    /**
     * Size of a cell in the spread thumbnail grid: the screen width shared by the columns, and
     * the height of a spread of portrait pages of that width.
     */
    public Size sizeOfGridThumbnailInOrientation(Orientation orientation) {
        Size screen = getScreenSizeForOrientation(orientation);
        Size portrait = getScreenPortraitSize();
        // For example, with a 1080 px wide screen, a 1080 x 1920 portrait size and the spread
        // layout: width is (1080 - 3 * 16) / 2 = 516, a page is 258 wide, and height is floor(258
        // * 1920 / 1080) + 16 = 458 + 16 = 474.
        float width = (float) Math.floor((screen.width - GRID_CELL_SPACING * (GRID_PORTRAIT_COLUMNS + 1)) / GRID_PORTRAIT_COLUMNS);
        float pageWidth = mUsesSpreadLayout ? width / 2 : width;
        // Height always follows the portrait aspect, even in landscape, with one spacing added.
        float height = (float) Math.floor(pageWidth * portrait.height / portrait.width) + GRID_CELL_SPACING;
        return new Size(width, height);
    }

    /**
     * The size a spread's thumbnail must fit in within its grid cell.
     */
    public Size boundingSizeForSpreadGridThumbnailsInOrientation(Orientation orientation) {
        Size cell = sizeOfGridThumbnailInOrientation(orientation);
        // Takes one spacing off each dimension, so 516 x 474 gives 500 x 458.
        return new Size(cell.width - GRID_CELL_SPACING, cell.height - GRID_CELL_SPACING);
    }

    public boolean isNativeRenderVariant() {
        // equals is called on the constant, so a null variant name gives false.
        return NATIVE_RENDER_VARIANT.equals(mVariantName);
    }

/* -- Property accessors -- */

    public String getID() {
        return mID;
    }

    public void setID(String ID) {
        mID = ID;
    }

    public String getGUID() {
        return mGUID;
    }

    public void setGUID(String GUID) {
        mGUID = GUID;
    }

    public int getMetadataVersion() {
        return mMetadataVersion;
    }

    public void setMetadataVersion(int metadataVersion) {
        mMetadataVersion = metadataVersion;
    }

    public int getPackageVersion() {
        return mPackageVersion;
    }

    public void setPackageVersion(int packageVersion) {
        mPackageVersion = packageVersion;
    }

    public void setVariantName(String variantName) {
        mVariantName = variantName;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    public String getProductTag() {
        return mProductTag;
    }

    public void setProductTag(String productTag) {
        mProductTag = productTag;
    }

    public String getProduct() {
        return mProduct;
    }

    public void setProduct(String product) {
        mProduct = product;
    }

    public Date getPublishDate() {
        return mPublishDate;
    }

    public void setPublishDate(Date publishDate) {
        mPublishDate = publishDate;
    }

    public void setSupportsZooming(boolean supportsZooming) {
        mSupportsZooming = supportsZooming;
    }

    /**
     * How far pages may be zoomed in; 1 when the edition doesn't allow zooming.
     */
    public float getMaximumZoomFactor() {
        return mSupportsZooming ? mMaximumZoomFactor : 1;
    }

    public void setMaximumZoomFactor(float maximumZoomFactor) {
        mMaximumZoomFactor = maximumZoomFactor;
    }

    public boolean usesSpreadLayout() {
        return mUsesSpreadLayout;
    }

    public void setUsesSpreadLayout(boolean usesSpreadLayout) {
        mUsesSpreadLayout = usesSpreadLayout;
    }

    public boolean supportsPortrait() {
        return mSupportsPortrait;
    }

    public void setSupportsPortrait(boolean supportsPortrait) {
        mSupportsPortrait = supportsPortrait;
    }

    public boolean supportsLandscape() {
        return mSupportsLandscape;
    }

    public void setSupportsLandscape(boolean supportsLandscape) {
        mSupportsLandscape = supportsLandscape;
    }

    public String getAdSlotName() {
        return mAdSlotName;
    }

    public void setAdSlotName(String adSlotName) {
        mAdSlotName = adSlotName;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setLongDescription(String longDescription) {
        mLongDescription = longDescription;
    }

    public String getCommonBitmapStorePath() {
        return mCommonBitmapStorePath;
    }

    public void setCommonBitmapStorePath(String commonBitmapStorePath) {
        mCommonBitmapStorePath = commonBitmapStorePath;
    }

    public void setMandatoryPagesProcessed(boolean mandatoryPagesProcessed) {
        mMandatoryPagesProcessed = mandatoryPagesProcessed;
    }

    public File getIssueBasePath() {
        return mIssueBasePath;
    }

    /**
     * Neither path is in the JSON, so both must be set again after loadIssue.
     */
    public void setIssueBasePath(File issueBasePath) {
        mIssueBasePath = issueBasePath;
    }

    public File getAdsContainerPath() {
        return mAdsContainerPath;
    }

    public void setAdsContainerPath(File adsContainerPath) {
        mAdsContainerPath = adsContainerPath;
    }

    @Override
    public String toString() {
        // Gives only the counts of pages and spreads, not their contents.
        return "Issue{id=" + mID + ", guid=" + mGUID + ", title=" + mTitle + ", pages=" + mPages.size() +
                ", spreads=" + mSpreads.size() + '}';
    }
}
