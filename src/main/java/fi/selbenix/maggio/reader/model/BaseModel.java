package fi.selbenix.maggio.reader.model;

import fi.selbenix.common.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for model objects that are parsed from JSON.
 */

abstract public class BaseModel
{
	private JSONObject mSourceJSONRepresentation;

	public BaseModel()
	{
	}

	public BaseModel(JSONObject json) throws JSONParsingException, JSONException
	{
		if (isValidJSON(json))
		{
			mSourceJSONRepresentation = json;
		}
		else
		{
			throw new JSONParsingException("Invalid JSON dictionary for " + this + ": '" + json + "'");
		}
	}

	/**
	 * Clients can override this method to define custom logic when models are parsed from an
	 * inflated JSON object.
	 */

	public void awakeFromJSONRepresentation(JSONObject json)
	{
	}

	public final void awakeFromJSONRepresentation()
	{
		awakeFromJSONRepresentation(mSourceJSONRepresentation);

		mSourceJSONRepresentation = null;
	}

	/**
	 * Convert a JSONArray to an ArrayList of JSONObject.
	 */

	static public ArrayList<JSONObject> jsonObjectArray(JSONArray array)
	{
		ArrayList<JSONObject> objects = new ArrayList<>();

		if (array != null)
		{
			for (int i = 0; i < array.length(); i++)
			{
				try
				{
					objects.add(array.getJSONObject(i));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		return objects;
	}

	public boolean isValidJSON(JSONObject json) throws JSONParsingException
	{
		for (String key : requiredJSONKeys())
		{
			Object objectAtKey;

			try
			{
				objectAtKey = json.get(key);
			}
			catch (JSONException e)
			{
				throw new JSONParsingException("Invalid JSON for " + this + ": '" + json + "' is missing key '" + key + "'", e);
			}

			if (objectAtKey == null)
			{
				throw new JSONParsingException("Invalid JSON for " + this + ": '" + json + "' is missing key '" + key + "'");
			}
		}

		return true;
	}

	/**
	 * Ask object for its JSON representation, verify it and return it.
	 */

	public final JSONObject jsonRepresentation() throws JSONException
	{
		JSONObject json = jsonRepresentationInternal();

		boolean valid;
		try
		{
			valid = isValidJSON(json);
		}
		catch (JSONParsingException e)
		{
			Log.warn("Invalid JSON for '" + this + "', json: '" + json + "'. Required keys '" + requiredJSONKeys() + "'.", e);

			throw new JSONException("Invalid internal JSON representation");
		}

		if (!valid)
		{
			Log.warn("Invalid JSON for '" + this + "', json: '" + json + "'. Required keys '" + requiredJSONKeys() + "'.");
			throw new JSONException("Invalid internal JSON representation");
		}

		return json;
	}

	/**
	 * Clients can override this method to define how model objects are serialized.
	 */

	public JSONObject jsonRepresentationInternal() throws JSONException
	{
		return new JSONObject();
	}

	/**
	 * Clients can override this method and append their required keys to be verified when JSON is
	 * parsed or when {@link #jsonRepresentation()} is called.
	 */

	public ArrayList<String> requiredJSONKeys()
	{
		return new ArrayList<>();
	}
}
