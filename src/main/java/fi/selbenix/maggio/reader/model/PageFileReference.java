/*
 * Holds the location of one page's main file and its optional auxiliary files, and moves that data
 * to and from JSON through the BaseModel hooks. The JSON constructor reads the integer type, then
 * copies each path only when its key is present. jsonRepresentationInternal writes the type back
 * and emits only the paths that are non-null, so a model read from JSON and written again keeps
 * the same set of keys. The nested enum gives each type a fixed integer code for storage and a
 * file extension, and a static helper maps an extension string back to a type.
 */
package fi.selbenix.maggio.reader.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PageFileReference extends BaseModel {

    /**
     * Set to UNKNOWN by the no-argument constructor, so it is only null if setType is passed null.
     */
    private PageFileReferenceType mType;

    @Nullable
    private String mFilePath;

    @Nullable
    private String mVideometaPath;

    @Nullable
    private String mBitmapStorePath;

    @Nullable
    private String mTextStorePath;

    @Nullable
    private String mMdfPath;

    @Nullable
    private String mContentDataPath;

    public PageFileReference() {
        mType = PageFileReferenceType.UNKNOWN;
    }

    /**
     * json.getInt throws JSONException when the type key is missing or not numeric. An unmatched
     * code does not fail: for example, 9 becomes UNKNOWN through fromInt. A path whose key is
     * absent stays null.
     */
    public PageFileReference(@NonNull JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        mType = PageFileReferenceType.fromInt(json.getInt(TYPE_KEY));

        if (json.has(FILE_PATH_KEY)) {
            mFilePath = json.getString(FILE_PATH_KEY);
        }
        if (json.has(VIDEOMETA_PATH_KEY)) {
            mVideometaPath = json.getString(VIDEOMETA_PATH_KEY);
        }
        if (json.has(BITMAP_STORE_PATH_KEY)) {
            mBitmapStorePath = json.getString(BITMAP_STORE_PATH_KEY);
        }
        if (json.has(TEXT_STORE_PATH_KEY)) {
            mTextStorePath = json.getString(TEXT_STORE_PATH_KEY);
        }
        if (json.has(MDF_PATH_KEY)) {
            mMdfPath = json.getString(MDF_PATH_KEY);
        }
        if (json.has(CONTENT_DATA_PATH_KEY)) {
            mContentDataPath = json.getString(CONTENT_DATA_PATH_KEY);
        }
    }

    /**
     * Lowercasing uses Locale.US so that the default locale cannot change the letters; under a
     * Turkish locale, "AVIF" would otherwise lower to a dotless i and miss "avif". Both "jpg" and
     * "JPEG" give JPEG. No extension yields MP4_TEXT or MP4_LORES, and a null argument throws
     * NullPointerException.
     */
    static public PageFileReferenceType typeFromFileExtension(final String fileExtension) {
        PageFileReferenceType type;

        final String typeString = fileExtension.toLowerCase(Locale.US);
        if (typeString.equals("webp")) {
            type = PageFileReferenceType.WEBP;
        } else if (typeString.equals("png")) {
            type = PageFileReferenceType.PNG;
        } else if (typeString.equals("jpg") || typeString.equals("jpeg")) {
            type = PageFileReferenceType.JPEG;
        } else if (typeString.equals("mdf")) {
            type = PageFileReferenceType.MDF;
        } else if (typeString.equals("avif")) {
            type = PageFileReferenceType.AVIF;
        } else {
            type = PageFileReferenceType.UNKNOWN;
        }

        return type;
    }

    @NonNull
    public ArrayList<String> getAuxiliaryFilePaths() {
        ArrayList<String> filePaths = new ArrayList<String>();

        if (mVideometaPath != null) {
            filePaths.add(mVideometaPath);
        }
        if (mBitmapStorePath != null) {
            filePaths.add(mBitmapStorePath);
        }
        if (mTextStorePath != null) {
            filePaths.add(mTextStorePath);
        }
        if (mMdfPath != null) {
            filePaths.add(mMdfPath);
        }

        return filePaths;
    }

    @Nullable
    public String getBitmapStorePath() {
        return mBitmapStorePath;
    }

    @Nullable
    public String getContentDataPath() {
        return mContentDataPath;
    }

    @Nullable
    public String getFilePath() {
        return mFilePath;
    }
    @Nullable
    public String getMdfPath() { return mMdfPath; }
    @Nullable
    public String getTextStorePath() {
        return mTextStorePath;
    }
    public PageFileReferenceType getType() {
        return mType;
    }
    @Nullable public String getVideometaPath() {
        return mVideometaPath;
    }

    // BaseModel
    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();

        // The type is stored as its integer code, for example WEBP as 5, which the JSON
        // constructor decodes with fromInt.
        json.put(TYPE_KEY, mType.toInt());

        // Null paths are skipped rather than written as JSON null, so the constructor's has()
        // checks see them as absent when the JSON is read back.
        if (mFilePath != null) {
            json.put(FILE_PATH_KEY, mFilePath);
        }
        if (mVideometaPath != null) {
            json.put(VIDEOMETA_PATH_KEY, mVideometaPath);
        }
        if (mBitmapStorePath != null) {
            json.put(BITMAP_STORE_PATH_KEY, mBitmapStorePath);
        }
        if (mTextStorePath != null) {
            json.put(TEXT_STORE_PATH_KEY, mTextStorePath);
        }
        if (mMdfPath != null) {
            json.put(MDF_PATH_KEY, mMdfPath);
        }
        if (mContentDataPath != null) {
            json.put(CONTENT_DATA_PATH_KEY, mContentDataPath);
        }

        return json;
    }

    // BaseModel
    @Override
    public ArrayList<String> requiredJSONKeys() {
        // Extends the parent's list with the type key, because the JSON constructor reads it with
        // getInt and cannot do without it.
        ArrayList<String> keys = super.requiredJSONKeys();

        keys.add(TYPE_KEY);

        return keys;
    }

    /**
     * The setters take only non-null values, so once a path is set they offer no way to clear it
     * back to null.
     */
    public void setBitmapStorePath(@NonNull final String bitmapStorePath) {
        mBitmapStorePath = bitmapStorePath;
    }
    public void setContentDataPath(@NonNull final String contentDataPath) {
        mContentDataPath = contentDataPath;
    }
    public void setFilePath(@NonNull final String filePath) {
        mFilePath = filePath;
    }
    public void setMdfPath(@NonNull final String mdfPath) {
        mMdfPath = mdfPath;
    }

    public void setTextStorePath(@NonNull final String textStorePath) {
        mTextStorePath = textStorePath;
    }
    public void setType(PageFileReferenceType type) {
        mType = type;
    }
    public void setVideometaPath(@NonNull final String videometaPath) {
        mVideometaPath = videometaPath;
    }

    public enum PageFileReferenceType {
        UNKNOWN,
        PNG,
        JPEG,
        MP4_TEXT,
        MP4_LORES,
        WEBP,
        MDF,
        AVIF;

        /**
         * Compares the value against each constant's toInt code in turn. A value of 0, or any
         * value outside 1 to 7, gives UNKNOWN.
         */
        static public PageFileReferenceType fromInt(final int value) {
            if (value == PNG.toInt()) {
                return PNG;
            }
            if (value == JPEG.toInt()) {
                return JPEG;
            }
            if (value == MP4_TEXT.toInt()) {
                return MP4_TEXT;
            }
            if (value == MP4_LORES.toInt()) {
                return MP4_LORES;
            }
            if (value == WEBP.toInt()) {
                return WEBP;
            }
            if (value == MDF.toInt()) {
                return MDF;
            }
            if (value == AVIF.toInt()) {
                return AVIF;
            }
            return UNKNOWN;
        }

        /**
         * Both MP4 types give "mp4", and typeFromFileExtension maps "mp4" to UNKNOWN, so for these
         * types an extension does not lead back to the same type. UNKNOWN gives "<unknown>".
         */
        public String getFileExtension() {
            if (this == PNG) {
                return "png";
            }
            if (this == JPEG) {
                return "jpeg";
            }
            if (this == MP4_TEXT) {
                return "mp4";
            }
            if (this == MP4_LORES) {
                return "mp4";
            }
            if (this == WEBP) {
                return "webp";
            }
            if (this == MDF) {
                return "mdf";
            }
            if (this == AVIF) {
                return "avif";
            }
            return "<unknown>";
        }

        /**
         * These codes are what jsonRepresentationInternal stores, so renumbering a constant would
         * make JSON written earlier decode to a different type. UNKNOWN is 0.
         */
        public int toInt() {
            if (this == PNG) {
                return 1;
            }
            if (this == JPEG) {
                return 2;
            }
            if (this == MP4_TEXT) {
                return 3;
            }
            if (this == MP4_LORES) {
                return 4;
            }
            if (this == WEBP) {
                return 5;
            }
            if (this == MDF) {
                return 6;
            }
            if (this == AVIF) {
                return 7;
            }
            return 0;
        }
    }

    /**
     * The constructor and jsonRepresentationInternal both use these key constants, which keeps
     * reading and writing on the same names.
     */
    @NonNull
    static private final String TYPE_KEY = "type";

    @NonNull
    static private final String FILE_PATH_KEY = "filePath";

    @NonNull
    static private final String VIDEOMETA_PATH_KEY = "videometaPath";

    @NonNull
    static private final String BITMAP_STORE_PATH_KEY = "bitmapStorePath";

    @NonNull
    static private final String TEXT_STORE_PATH_KEY = "textStorePath";

    @NonNull
    static private final String MDF_PATH_KEY = "mdfPath";

    @NonNull
    static private final String CONTENT_DATA_PATH_KEY = "contentDataPath";

}
