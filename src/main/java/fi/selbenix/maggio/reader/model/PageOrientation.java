/*
 * Holds one orientation of a page: its file reference, size, optional original size, thumbnails,
 * HTML overlays, links and crossword data, read from and written back to JSON. The JSON
 * constructor reads required keys directly and optional ones only when present.
 * jsonRepresentationInternal writes the same keys back, skipping null or empty lists. Two
 * processing flags, one for the large image and one for thumbnails, notify weakly held listeners
 * on the main thread when they switch to true. setContentData can later replace the links and
 * crosswords.
 */
package fi.selbenix.maggio.reader.model;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageOrientation extends BaseModel {
    private Orientation mOrientation;
    private PageFileReference mPageFileReference;
    private Size mPageSize;
    private boolean mLargeImageProcessed;
    private boolean mThumbnailsProcessed;

    /**
     * Optional; stays null when the JSON has no originalPageSize key, and is then left out of the
     * output.
     */
    private Size mOriginalPageSize;
    private ArrayList<Thumbnail> mThumbnails;
    private ArrayList<HtmlOverlay> mHtmlOverlays;
    private ArrayList<ContentDataLink> mLinks;
    private CrosswordsPageModel mCrosswords;

    /**
     * Weak references keep listeners from being held alive by this model. The list is null until
     * the first addListener and is set back to null when removeListener empties it.
     */
    private ArrayList<WeakReference<Listener>> mListeners;

    /**
     * Owning page, set through setPage; it is not read from or written to JSON.
     */
    private Page mPage;

    /**
     * Leaves every field null or false. Orientation, file reference and page size must be set
     * before serializing, since jsonRepresentationInternal writes them without null checks.
     */
    public PageOrientation() {
    }

    @SuppressWarnings("unchecked")
    public PageOrientation(JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        // getInt and the other get calls throw JSONException when a required key is missing, so
        // the required keys listed in requiredJSONKeys must all be present.
        mOrientation = Orientation.fromInt(json.getInt("orientation"));
        mPageFileReference = new PageFileReference(json.getJSONObject("pageFileReference"));
        mPageSize = new Size(json.getJSONObject("pageSize"));
        mLargeImageProcessed = json.getBoolean("largeImageProcessed");
        mThumbnailsProcessed = json.getBoolean("thumbnailsProcessed");
        if (json.has("originalPageSize")) {
            mOriginalPageSize = new Size(json.getJSONObject("originalPageSize"));
        }

        // The list is created only when the key exists. A page without thumbnails therefore has
        // null here, not an empty list.
        if (json.has("thumbnails")) {
            ArrayList<Thumbnail> thumbnails = new ArrayList<Thumbnail>();
            for (JSONObject thumbnailJSON : BaseModel.jsonObjectArray(json.getJSONArray("thumbnails"))) {
                thumbnails.add(new Thumbnail(thumbnailJSON));
            }
            mThumbnails = thumbnails;
        }

        if (json.has("htmlOverlays")) {
            ArrayList<HtmlOverlay> htmlOverlays = new ArrayList<HtmlOverlay>();
            for (JSONObject htmlOverlayJSON : BaseModel.jsonObjectArray(json.getJSONArray("htmlOverlays"))) {
                htmlOverlays.add(new HtmlOverlay(htmlOverlayJSON));
            }
            mHtmlOverlays = htmlOverlays;
        }

        if (json.has("links")) {
            ArrayList<ContentDataLink> links = new ArrayList<ContentDataLink>();
            for (JSONObject linkJSON : BaseModel.jsonObjectArray(json.getJSONArray("links"))) {
                links.add(new ContentDataLink(linkJSON));
            }
            mLinks = links;
        }

        if (json.has("crosswords")) {
            // Gson is given the whole page object, not just the crosswords value, so
            // CrosswordsPageModel takes its fields from the page's top-level keys.
            Gson gson = new GsonBuilder().create();
            Type typeToken = new TypeToken<CrosswordsPageModel>(){}.getType();
            JsonObject jsonObject = (JsonObject) new JsonParser().parse(json.toString());
            Object crosswordsData;
            // Any parse failure is logged and leaves mCrosswords null instead of failing the whole
            // page.
            try {
                 crosswordsData = gson.fromJson(jsonObject, typeToken);
            } catch (Exception error) {
                Log.debug("Error parsing crosswords: " + error.toString());
                crosswordsData = null;
            }
            mCrosswords = (CrosswordsPageModel) crosswordsData;
        }
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    public Page getPage() {
        return mPage;
    }

    public void setPage(Page page) {
        mPage = page;
    }

    public PageFileReference getPageFileReference() {
        return mPageFileReference;
    }

    public void setPageFileReference(PageFileReference pageFileReference) {
        mPageFileReference = pageFileReference;
    }

    public Size getPageSize() {
        return mPageSize;
    }

    public void setPageSize(Size pageSize) {
        mPageSize = pageSize;
    }

    public ArrayList<Thumbnail> getThumbnails() {
        return mThumbnails;
    }

    public void setThumbnails(ArrayList<Thumbnail> thumbnails) {
        mThumbnails = thumbnails;
    }

    public ArrayList<HtmlOverlay> getHtmlOverlays() {
        return mHtmlOverlays;
    }

    public void setHtmlOverlays(ArrayList<HtmlOverlay> htmlOverlays) {
        mHtmlOverlays = htmlOverlays;
    }

    public ArrayList<ContentDataLink> getLinks() {
        return mLinks;
    }

    public CrosswordsPageModel getCrosswords() {
        return mCrosswords;
    }

    public Size getOriginalPageSize() {
        return mOriginalPageSize;
    }

    public void setOriginalPageSize(Size size) {
        mOriginalPageSize = size;
    }

    public boolean isLargeImageProcessed() {
        return mLargeImageProcessed;
    }

    /**
     * The early return makes a repeated value a no-op, so listeners fire once per change from
     * false to true. Setting false notifies nobody.
     */
    public void setLargeImageProcessed(boolean largeImageProcessed) {
        if (mLargeImageProcessed == largeImageProcessed) {
            return;
        }
        mLargeImageProcessed = largeImageProcessed;

        if (isLargeImageProcessed()) {
            // Posting to the main looper means listeners always run on the main thread, even when
            // the flag is set elsewhere. The listener list is read when the runnable runs, not
            // when it is posted.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mListeners != null) {
                        // Cleared references are removed and the index is stepped back so the next
                        // entry is not skipped. For [A, cleared, B], i=1 is removed, i drops to 0,
                        // then rises to 1 and reaches B.
                        for (int i = 0; i < mListeners.size(); i += 1) {
                            WeakReference<Listener> ref = mListeners.get(i);
                            if (ref.get() != null) {
                                ref.get().onPageOrientationLargeImageProcessed(PageOrientation.this);
                            } else {
                                mListeners.remove(i);
                                i -= 1;
                            }
                        }
                    }
                }
            });
        }
    }

    public boolean areThumbnailsProcessed() {
        return mThumbnailsProcessed;
    }

    public void setThumbnailsProcessed(boolean processed) {
        if (mThumbnailsProcessed == processed) {
            return;
        }
        mThumbnailsProcessed = processed;

        if (areThumbnailsProcessed()) {
            // Same main-thread delivery and pruning of cleared references as for the large-image
            // flag.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mListeners != null) {
                        for (int i = 0; i < mListeners.size(); i += 1) {
                            WeakReference<Listener> ref = mListeners.get(i);
                            if (ref.get() != null) {
                                ref.get().onPageOrientationThumbnailsProcessed(PageOrientation.this);
                            } else {
                                mListeners.remove(i);
                                i -= 1;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Extends the base class's list with the five keys the constructor reads unconditionally. The
     * optional keys, checked with has(), are not listed.
     */
    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("orientation");
        keys.add("pageFileReference");
        keys.add("pageSize");
        keys.add("largeImageProcessed");
        keys.add("thumbnailsProcessed");
        return keys;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        json.put("orientation", mOrientation.toInt());
        json.put("pageFileReference", mPageFileReference.jsonRepresentation());
        json.put("pageSize", mPageSize.jsonRepresentation());
        json.put("largeImageProcessed", mLargeImageProcessed);
        json.put("thumbnailsProcessed", mThumbnailsProcessed);
        if (mOriginalPageSize != null) {
            json.put("originalPageSize", mOriginalPageSize.jsonRepresentation());
        }
        // An empty list is omitted just like a null one, so after a round trip an empty thumbnail
        // list comes back as null.
        if (mThumbnails != null && mThumbnails.size() > 0) {
            JSONArray thumbnails = new JSONArray();
            for (Thumbnail thumbnail : mThumbnails) {
                thumbnails.put(thumbnail.jsonRepresentation());
            }
            json.put("thumbnails", thumbnails);
        }
        if (mHtmlOverlays != null && mHtmlOverlays.size() > 0) {
            JSONArray htmlOverlays = new JSONArray();
            for (HtmlOverlay htmlOverlay : mHtmlOverlays) {
                htmlOverlays.put(htmlOverlay.jsonRepresentation());
            }
            json.put("htmlOverlays", htmlOverlays);
        }
        if (mLinks != null && mLinks.size() > 0) {
            JSONArray links = new JSONArray();
            for (ContentDataLink link : mLinks) {
                links.put(link.jsonRepresentation());
            }
            json.put("links", links);
        }
        // Only the crosswords list from the model is written, as a JSON array under the crosswords
        // key, which the constructor later reads back through the whole-object Gson parse.
        if (mCrosswords != null) {
            Gson gson = new GsonBuilder().create();
            JSONArray crosswordsJSON = new JSONArray(gson.toJson(mCrosswords.getCrosswords()));
            json.put("crosswords", crosswordsJSON);
        }
        return json;
    }

    public interface Listener {
        void onPageOrientationLargeImageProcessed(PageOrientation pageOrientation);
        void onPageOrientationThumbnailsProcessed(PageOrientation pageOrientation);
    }

    /**
     * Matches by reference identity, not equals. A null list means no listeners.
     */
    private boolean hasListener(Listener listener) {
        if (mListeners == null) {
            return false;
        }

        for (WeakReference<Listener> ref : mListeners) {
            if (ref.get() == listener) {
                return true;
            }
        }
        return false;
    }

    public void addListener(Listener listener) {
        // Listener bookkeeping is confined to the main thread, the same thread the notification
        // runnables run on, so the list is never touched concurrently.
        Assertions.assertMainThread();

        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non-null");
        }

        if (mListeners == null) {
            mListeners = new ArrayList<WeakReference<Listener>>();
        }

        // Adding the same listener twice keeps a single entry, so it is notified once per event.
        if (!hasListener(listener)) {
            mListeners.add(new WeakReference<Listener>(listener));
        }

        // Each add also prunes references whose listeners have been garbage collected.
        for (int i = 0; i < mListeners.size(); i += 1) {
            if (mListeners.get(i).get() == null) {
                mListeners.remove(i);
                i -= 1;
            }
        }
    }

    public void removeListener(Listener listener) {
        Assertions.assertMainThread();

        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non-null");
        }

        if (mListeners == null) {
            return;
        }

        // Prunes cleared references while searching, stepping the index back after each removal.
        for (int i = 0; i < mListeners.size(); i += 1) {
            WeakReference<Listener> ref = mListeners.get(i);
            if (ref.get() == null) {
                mListeners.remove(i);
                i -= 1;
            } else if (ref.get() == listener) {
                mListeners.remove(ref);
            }
        }

        // Resetting to null makes hasListener and the notification runnables treat this as having
        // no listeners.
        if (mListeners.size() == 0) {
            mListeners = null;
        }
    }

    /**
     * A null argument leaves both fields unchanged. A non-null one replaces both, even with null
     * values.
     */
    public void setContentData(ContentData data) {
        if (data != null) {
            mLinks = data.getLinks();
            mCrosswords = data.getCrosswords();
        }
    }

    @Override
    public String toString() {
        // The file path part is omitted when there is no file reference.
        final String fileRefPath =
            getPageFileReference() != null ? ", filePath='" + getPageFileReference().getFilePath() + "'" : "";

        // The identity hash from the base class is shown, and the ad ID is included only when the
        // page has one.
        return "PageOrientation@" + Integer.toHexString(super.hashCode()) + "{" +
            " page.indexInIssue=" + getPage().getIndexInIssue() +
            (getPage().getAdID() != null ? ", adID='" + getPage().getAdID() + "'" : "") +
            ", orientation=" + mOrientation +
            fileRefPath +
            " }";
    }
}
