/*
 * Holds an ad package's identifier, download URL and byte size, read from and written back to JSON
 * on top of the BaseModel fields. The JSON constructor parses all three keys after the base
 * constructor runs, jsonRepresentationInternal adds them to the object built by the base class,
 * and requiredJSONKeys appends the same three names to the base list.
 */
package fi.selbenix.maggio.reader.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo extends BaseModel
{
	private String  mIdentifier;
	private URL     mPackageURL;
	private long    mByteSize;

	public AdInfo()
	{
	}

	/**
	 * A missing key throws JSONException from the org.json getters. A packageURL that java.net.URL
	 * rejects is rethrown as JSONParsingException, with the original exception kept as cause.
	 */
	public AdInfo(JSONObject json) throws JSONParsingException, JSONException
	{
		super(json);

		mIdentifier = json.getString("identifier");

		try
		{
			mPackageURL = new URL(json.getString("packageURL"));
		}
		catch (MalformedURLException e)
		{
			throw new JSONParsingException("Malformed URL", e);
		}

		mByteSize = json.getLong("byteSize");
	}

	public long getByteSize()
	{
		return mByteSize;
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}

	public URL getPackageURL()
	{
		return mPackageURL;
	}

	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException
	{
		JSONObject json = super.jsonRepresentationInternal();
		if (mIdentifier != null)
		{
			json.put("identifier", mIdentifier);
		}

		if (mPackageURL != null)
		{
			json.put("packageURL", mPackageURL.toString());
		}

		// Written even when never set, so an object from the no-argument constructor serializes a
		// byte size of 0.
		json.put("byteSize", mByteSize);

		return json;
	}

	@Override
	public ArrayList<String> requiredJSONKeys()
	{
		ArrayList<String> requiredJSONKeys = super.requiredJSONKeys();

		requiredJSONKeys.add("identifier");
		requiredJSONKeys.add("packageURL");
		requiredJSONKeys.add("byteSize");

		return requiredJSONKeys;
	}

	public void setByteSize(long byteSize)
	{
		mByteSize = byteSize;
	}

	public void setIdentifier(String identifier)
	{
		mIdentifier = identifier;
	}

	public void setPackageURL(URL packageURL)
	{
		mPackageURL = packageURL;
	}

	@Override
	public String toString()
	{
		return "AdInfo@" + Integer.toHexString(super.hashCode()) +
							"{ identifier='" + mIdentifier +
							"', url='" + mPackageURL +
							"', size=" + mByteSize + " }";
	}
}
