/*
 * Holds a rectangular content area as an Android RectF, converting between the JSON's
 * left/top/width/height form and RectF's left/top/right/bottom edges.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.RectF;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for content area data.
 */

public class ContentDataArea extends BaseModel
{
	RectF mArea;

	public ContentDataArea()
	{
	}

	public ContentDataArea(JSONObject json) throws JSONParsingException, JSONException
	{
		super(json);

		float left = (float) json.getDouble("left");
		float top = (float) json.getDouble("top");
		float width = (float) json.getDouble("width");
		float height = (float) json.getDouble("height");

		// RectF takes right and bottom edges, so width and height are added to the origin. Left
		// 10, top 20, width 100 and height 50 give (10, 20, 110, 70).
		mArea = new RectF(left, top, width + left, height + top);
	}

	public RectF getArea()
	{
		return mArea;
	}

	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException
	{
		JSONObject json = super.jsonRepresentationInternal();
		if (mArea != null)
		{
			json.put("left", mArea.left);
			json.put("top", mArea.top);
			// width() and height() recover the sizes from the edges, so the same rectangle writes
			// back width 100 and height 50.
			json.put("width", mArea.width());
			json.put("height", mArea.height());
		}

		return json;
	}

	@Override
	public ArrayList<String> requiredJSONKeys()
	{
		ArrayList<String> requiredJSONKeys = super.requiredJSONKeys();

		requiredJSONKeys.add("left");
		requiredJSONKeys.add("top");
		requiredJSONKeys.add("width");
		requiredJSONKeys.add("height");

		return requiredJSONKeys;
	}

	public void setArea(RectF area)
	{
		mArea = area;
	}

	@Override
	public String toString()
	{
		return "ContentDataArea@" + Integer.toHexString(hashCode()) +
							"{ area='" + mArea + "' }";
	}
}
