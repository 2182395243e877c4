package fi.selbenix.maggio.reader.model;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HtmlOverlay extends BaseModel
{
	public static final String INDEX_FILENAME = "index.html";

	/**
	 * Path of the overlay folder, relative to the issue base path.
	 */

	private String  mFilePath;
	private Size    mIntrinsicSize;

	public HtmlOverlay()
	{
	}

	public HtmlOverlay(JSONObject json) throws JSONParsingException, JSONException
	{
		super(json);

		mFilePath = json.getString("filePath");
		mIntrinsicSize = new Size(json.getJSONObject("intrinsicSize"));
	}

	public String getFilePath()
	{
		return mFilePath;
	}

	/**
	 * Returns a file URL to the overlay's index HTML file.
	 * @param page Page that the overlay is located on.
	 * @return URL to load the file from.
	 */

	public String getIndexHtmlPathUrl(Page page)
	{
		File folder = new File(page.getIssue().getIssueBasePath().getAbsolutePath(), getFilePath());
		return new File(folder, INDEX_FILENAME).toURI().toString();
	}

	public Size getIntrinsicSize()
	{
		return mIntrinsicSize;
	}

	public boolean hasIntrinsicSize()
	{
		return mIntrinsicSize != null && mIntrinsicSize.width > 0 && mIntrinsicSize.height > 0;
	}

	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException
	{
		JSONObject json = super.jsonRepresentationInternal();

		if (mFilePath != null)
		{
			json.put("filePath", mFilePath);
		}

		json.put("intrinsicSize", mIntrinsicSize.jsonRepresentation());

		return json;
	}

	@Override
	public ArrayList<String> requiredJSONKeys()
	{
		ArrayList<String> requiredJSONKeys = super.requiredJSONKeys();

		requiredJSONKeys.add("filePath");
		requiredJSONKeys.add("intrinsicSize");

		return requiredJSONKeys;
	}

	public void setFilePath(String filePath)
	{
		mFilePath = filePath;
	}

	public void setIntrinsicSize(Size intrinsicSize)
	{
		mIntrinsicSize = intrinsicSize;
	}
}
