/*
 * Extends a content area with a target URL. The JSON constructor reads the four area keys through
 * the parent and then the url key. Serialization and the required-key list add url on top of the
 * parent's entries.
 */
package fi.selbenix.maggio.reader.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for link content data.
 */

public class ContentDataLink extends ContentDataArea
{
	private URL mURL;

	public ContentDataLink()
	{
	}

	public ContentDataLink(JSONObject json) throws JSONParsingException, JSONException
	{
		super(json);

		try
		{
			// A url string that java.net.URL rejects is rethrown as JSONParsingException, with the
			// original exception kept as cause.
			mURL = new URL(json.getString("url"));
		}
		catch (MalformedURLException e)
		{
			throw new JSONParsingException("Invalid URL", e);
		}
	}

	public URL getURL()
	{
		return mURL;
	}

	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException
	{
		JSONObject json = super.jsonRepresentationInternal();
		if (mURL != null)
		{
			json.put("url", mURL.toString());
		}

		return json;
	}

	@Override
	public ArrayList<String> requiredJSONKeys()
	{
		ArrayList<String> requiredJSONKeys = super.requiredJSONKeys();

		requiredJSONKeys.add("url");

		return requiredJSONKeys;
	}

	public void setURL(URL URL)
	{
		mURL = URL;
	}

	@Override
	public String toString()
	{
		return "ContentDataLink@" + Integer.toHexString(hashCode()) +
							"{ url='" + mURL +
							"', area='" + getArea() + "' }";
	}
}
