/*
 * Holds a width and height as floats, which can be built from values, another Size, a Rect or
 * JSON, written back to JSON, compared and scaled. The JSON constructor reads both keys with
 * getInt, while jsonRepresentationInternal writes the float fields. requiredJSONKeys adds both
 * keys to the parent's list. scaleToFitInSize does the main work: it scales uniformly into a
 * target box and may return the exact target instead.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.common.IntSize;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Size extends BaseModel {
    public float width;
    public float height;
    @SuppressWarnings("unchecked")
    public Size() {
        width = 0.0f;
        height = 0.0f;
    }

    public Size(Size size) {
        width = size.width;
        height = size.height;
    }

    @SuppressWarnings("unchecked")
    public Size(float w, float h) {
        width = w;
        height = h;
    }

    @SuppressWarnings("unchecked")
    public Size(JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        // getInt yields an int, so a fractional value is truncated before being widened to float.
        width = (float) json.getInt("width");
        height = (float) json.getInt("height");
    }

    @Override
    @SuppressWarnings("CloneDoesntCallSuperClone")
    public Object clone() throws CloneNotSupportedException {
        return new Size(width, height);
    }

    public Size copy() {
        return new Size(width, height);
    }

    /**
     * The int casts truncate toward zero, so 10.9 by 4.2 becomes 10 by 4.
     */
    public IntSize getIntSize() {
        return new IntSize((int) width, (int) height);
    }

    public static Size sizeFromRect(Rect r) {
        return new Size(r.width(), r.height());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Size)) {
            return false;
        }

        final Size s = (Size) o;
        // Exact float comparison with no tolerance, unlike doubleCompare.
        return (s.width == width) && (s.height == height);
    }

    public boolean equals(int w, int h) {
        return (width == w) && (height == h);
    }

    @Override
    public int hashCode() {
        // ORs the truncated dimensions, so 3 by 4 hashes to 7; equal sizes always hash alike.
        return (int) width | (int) height;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("width");
        keys.add("height");
        return keys;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        json.put("width", width);
        json.put("height", height);
        return json;
    }

    public Size scaleToFitInSize(Size size) {
        return scaleToFitInSize(size.width, size.height);
    }

    /**
     * With equalTo true, reports whether the values lie within tolerance; otherwise whether they
     * differ by more.
     */
    public static boolean doubleCompare(double d1, double d2, double tolerance, boolean equalTo) {
        double diff = Math.abs(d1 - d2);
        return equalTo ? (diff <= tolerance) : (diff > tolerance);
    }

    /**
     * Example: a 200 by 100 size fitted into 50 by 50 gives scaleW 0.25 and scaleH 0.5, so width
     * becomes 50 and height rounds to 25.
     */
    public Size scaleToFitInSize(double w, double h) {
        double scaleW = w / width;
        double scaleH = h / height;
        double scaleFactor = Math.min(scaleW, scaleH);
        Size fittedSize = new Size();
        // Width is the limiting side; it takes the target exactly, while height is rounded, capped
        // at h and truncated to an int.
        if (scaleW < scaleH) {
            fittedSize.width = (float) w;
            fittedSize.height = (int) Math.min(Math.round((double) height * scaleFactor), h);
        } else {
            fittedSize.width = (int) Math.min(Math.round((double) width * scaleFactor), w);
            fittedSize.height = (float) h;
        }

        double fittedSizeRatio = (double) fittedSize.height / fittedSize.width;
        double originalSizeRatio = (double) height / width;
        double desiredAspectRatio = h / w;
        if (doubleCompare(fittedSize.height, h, 1.0, true) && doubleCompare(fittedSize.width, w, 1.0, true) &&
            (Math.abs(desiredAspectRatio - originalSizeRatio) < Math.abs(fittedSizeRatio - originalSizeRatio))) {
            // Within a pixel of the target and closer to the original aspect ratio; use the target size.
            return new Size((float) w, (float) h);
        }
        return fittedSize;
    }

    public Size scale(float f) {
        return new Size(width * f, height * f);
    }

    @Override
    public String toString() {
        return "{ " + width + ", " + height + " }";
    }
}
