/*
 * Reads a gzip-compressed JSON file and turns it into a ContentData holding tappable link areas
 * and an optional crossword model. loadContentData drives the flow: readGzippedFile inflates and
 * parses the file, each entry of the "links" array goes through parseLink, which relies on
 * parseRect for its "r" array, and the "feat" object goes to parseCrosswords. No state is kept
 * between calls, and problems are logged and turned into null results rather than thrown.
 */
package fi.selbenix.maggio.reader.loading;

import android.graphics.RectF;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel;
import fi.selbenix.maggio.reader.model.ContentData;
import fi.selbenix.maggio.reader.model.ContentDataLink;


import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentDataLoader {

    /**
     * Converts the org.json object to text, reparses it into a Gson tree and maps that onto
     * CrosswordsPageModel. A section Gson can't map yields null instead of an exception, so links
     * can still load without it.
     */
    private CrosswordsPageModel parseCrosswords(JSONObject crosswordsJSONObject) {
        if (crosswordsJSONObject == null) {
            return null;
        }

        Gson gson = new GsonBuilder().create();
        Type crosswordsPageModelType = new TypeToken<CrosswordsPageModel>(){}.getType();
        JsonParser parser = new JsonParser();
        JsonObject crosswordsJSONObjectTree = (JsonObject) parser.parse(crosswordsJSONObject.toString());

        CrosswordsPageModel crosswordsPageModel;
        try {
            crosswordsPageModel = gson.fromJson(crosswordsJSONObjectTree, crosswordsPageModelType);
        } catch (Exception e) {
            crosswordsPageModel = null;
        }
        return crosswordsPageModel;
    }

    /**
     * Inflates the whole file into memory and parses it as one JSON object; any I/O, gzip or JSON
     * error is logged and gives null. The compressed file length only sets the writer's starting
     * capacity.
     */
    private static JSONObject readGzippedFile(File file) {
        JSONObject jsonObject = null;
        try  {
            StringWriter stringWriter = new StringWriter((int) file.length());
            InputStreamReader inputStreamReader = new InputStreamReader(new GZIPInputStream(new FileInputStream(file)));
            char[] buffer = new char[10240];
            // Reads 10240 chars at a time until read reports end of stream (-1).
            for (int n; (n = inputStreamReader.read(buffer)) > 0; ) {
                stringWriter.write(buffer, 0, n);
            }
            String contentDataString = stringWriter.toString();
            inputStreamReader.close();
            stringWriter.close();
            jsonObject = new JSONObject(contentDataString);
        } catch (Exception e) {
            Log.warn(e);
        }

        return jsonObject;
    }

    /**
     * Returns null when the file can't be read or has neither a "links" key nor a "crosswords" key
     * inside "feat". Otherwise the ContentData may still hold a null link list or a null crossword
     * model.
     */
    public ContentData loadContentData(File path) {
        ContentData contentData = null;

        JSONObject jsonObject = readGzippedFile(path);
        if (jsonObject == null) {
            return null;
        }

        boolean hasLinks = jsonObject.has("links");
        boolean hasCrosswords = false;
        if (jsonObject.has("feat")) {
            hasCrosswords = jsonObject.optJSONObject("feat").has("crosswords");
        }
        if (!hasLinks && !hasCrosswords) {
            return null;
        }

        ArrayList<ContentDataLink> links = null;
        JSONArray array = jsonObject.optJSONArray("links");
        // An absent or empty array leaves links null, not empty. Entries that fail parseLink are
        // skipped with a warning, so the list may be shorter than the array.
        if (array != null && array.length() > 0) {
            links = new ArrayList<>();
            for (int i = 0; i < array.length(); ++i) {
                JSONObject dict = array.optJSONObject(i);
                ContentDataLink contentDataLink = parseLink(dict);
                if (contentDataLink != null) {
                    links.add(contentDataLink);
                } else {
                    Log.warn("Invalid link in JSON at path '" + path + "', JSON: '" + array +
                            "', index " + i + ".");
                }
            }
        }

        CrosswordsPageModel crosswordsPageModel = parseCrosswords(jsonObject.optJSONObject("feat"));

        contentData = new ContentData(links, crosswordsPageModel);
        return contentData;
    }

    /**
     * Builds a link only when the "r" array passes parseRect and "u" parses as a URL. Each failure
     * returns null, and parseRect logs its own reason.
     */
    public ContentDataLink parseLink(JSONObject object) {
        ContentDataLink contentDataLink = null;

        JSONArray array = object.optJSONArray("r");
        if (array == null) {
            Log.warn("Link JSON is missing rect '" + object + "'.");
            return null;
        }

        String urlString = object.optString("u");
        if (urlString == null) {
            Log.warn("Link JSON is missing URL '" + object + "'.");
            return null;
        }

        RectF area = parseRect(array);
        if (area == null) {
            return null;
        }

        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            Log.warn("Malformed URL '" + urlString + "'.");
            return null;
        }

        contentDataLink = new ContentDataLink();
        contentDataLink.setArea(area);
        contentDataLink.setURL(url);
        return contentDataLink;
    }

    /**
     * Reads [x, y, width, height] and returns edges; for example, [10, 20, 30, 40] gives left 10,
     * top 20, right 40 and bottom 60.
     */
    public RectF parseRect(JSONArray array) {
        if (array == null) {
            return null;
        }
        final int expectedValues = 4;
        if (array.length() != expectedValues) {
            Log.warn("Expected " + expectedValues + " values, array is: '" + array + "'.");
            return null;
        }

        final double invalidValue = -1.0d;
        for (int i = 0; i < expectedValues; ++i) {
            // Non-numeric entries fall back to -1 and are rejected along with negatives, so x and
            // y may be 0 but not below. [5, 5, 0, 10] fails at index 2 under the width and height
            // check.
            double value = array.optDouble(i, invalidValue);
            if (value == invalidValue || value < 0.0d) {
                Log.warn("Invalid value at index " + i + ", array is: '" + array + "'.");
                return null;
            }
            // Width and height must be positive.
            if (i >= 2 && value <= 0.0d) {
                Log.warn("Invalid value at index " + i + ", array is: '" + array + "'.");
                return null;
            }
        }

        // The loop above has validated every entry, so these reads can't hit the fallback.
        float x = (float) (array.optDouble(0));
        float y = (float) (array.optDouble(1));
        float width = (float) (array.optDouble(2));
        float height = (float) (array.optDouble(3));

        return new RectF(x, y, x + width, y + height);
    }
}
