/*
 * Models a page thumbnail as a file reference plus a size, parsed from the nested "fileReference"
 * and "size" JSON objects and written back out by jsonRepresentationInternal, which leaves out
 * either key while its field is null. The no-arg constructor leaves both fields null, so setSize
 * must be called before getSize, which throws instead of returning null.
 */
package fi.selbenix.maggio.reader.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Thumbnail extends BaseModel {
    private Size mSize;
    private PageFileReference mFileReference;

    public Thumbnail() {
    } // Deserialization constructor
    /**
     * super(json) runs before either nested object is read, and getJSONObject throws JSONException
     * when a key is absent or not an object.
     */
    public Thumbnail(@NonNull JSONObject json) throws JSONParsingException, JSONException {
        super(json);
        mFileReference = new PageFileReference(json.getJSONObject("fileReference"));
        mSize = new Size(json.getJSONObject("size"));
    }

    public Size getSize() {
        if (mSize == null) {
            throw new IllegalStateException("Size is null");
        }

        return mSize;
    }

    public PageFileReference getFileReference() {
        return mFileReference;
    }

    public void setSize(Size size) {
        mSize = size;
    }

    public void setFileReference(PageFileReference fileReference) {
        mFileReference = fileReference;
    }

    /**
     * Adds both nested keys to the base class's required list, keeping the base entries.
     */
    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("fileReference");
        keys.add("size");
        return keys;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();

        if (mFileReference != null) {
            json.put("fileReference", mFileReference.jsonRepresentation());
        }

        if (mSize != null) {
            json.put("size", mSize.jsonRepresentation());
        }

        return json;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Thumbnail");
        builder.append('@');
        builder.append(Integer.toHexString(hashCode()));
        builder.append('{');

        // The null guard lets toString work on an unfilled instance, and the path then prints as
        // 'null'.
        String path = (mFileReference != null ? mFileReference.getFilePath() : null);

        builder.append(" path='");
        builder.append(path);
        builder.append('\'');

        builder.append(", ");
        builder.append("size=");
        builder.append(mSize);

        builder.append(" }");

        return builder.toString();
    }
}
