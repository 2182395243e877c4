/*
 * Models an article of an issue: text metadata, a table-of-contents flag, a spread layout mode and
 * the pages it spans. Loading happens in two steps. The JSON constructor reads the scalar fields,
 * then, once setIssue has been called, awakeFromJSONRepresentation resolves pageIndexes into Page
 * objects taken from the issue and points each page back at this article. Serialization reverses
 * this by writing each page's index in the issue, so the pages list must be set before
 * jsonRepresentationInternal runs.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article extends BaseModel
{
	public enum SpreadLayoutMode
	{
		INVALID(0),
		DEFAULT(1),
		FIRST_PAGE_ON_LEFT(2),
		FIRST_PAGE_ON_RIGHT(3);

		/**
		 * Maps a stored integer back to a mode. 0 and any number other than 1, 2 or 3 yield
		 * INVALID; for example, 5 fails every test and falls through.
		 */
		static public SpreadLayoutMode fromInt(int i)
		{
			if (i == DEFAULT.toInt())
			{
				return DEFAULT;
			}
			else if (i == FIRST_PAGE_ON_LEFT.toInt())
			{
				return FIRST_PAGE_ON_LEFT;
			}
			else if (i == FIRST_PAGE_ON_RIGHT.toInt())
			{
				return FIRST_PAGE_ON_RIGHT;
			}

			return INVALID;
		}

		private final int mValue;

		SpreadLayoutMode(int i)
		{
			mValue = i;
		}

		public int toInt()
		{
			return mValue;
		}
	}

	private String               mID;
	private String               mGuid;
	private String               mTitle;
	private String               mAuthor;
	private String               mKicker;
	private String               mShortDescription;
	private ArrayList<Page>      mPages;
	private Issue                mIssue;
	private boolean              mShowInToc;
	private SpreadLayoutMode     mSpreadLayoutMode;

	public Article()
	{
	}

	public Article(JSONObject json) throws JSONParsingException, JSONException
	{
		super(json);

		// id and showInTOC are read with throwing getters, so construction fails if either is
		// absent. The other text fields stay null when their keys are missing.
		mID = json.getString("id");

		if (json.has("guid"))
		{
			mGuid = json.getString("guid");
		}

		if (json.has("title"))
		{
			mTitle = json.getString("title");
		}

		if (json.has("author"))
		{
			mAuthor = json.getString("author");
		}

		if (json.has("kicker"))
		{
			mKicker = json.getString("kicker");
		}

		if (json.has("shortDescription"))
		{
			mShortDescription = json.getString("shortDescription");
		}

		mShowInToc = json.getBoolean("showInTOC");

		// Without the key the mode stays null, and jsonRepresentationInternal then omits it. An
		// unrecognized number becomes INVALID instead.
		if (json.has("spreadLayoutMode"))
		{
			mSpreadLayoutMode = SpreadLayoutMode.fromInt(json.getInt("spreadLayoutMode"));
		}
	}

	@Override
	public void awakeFromJSONRepresentation(JSONObject json)
	{
		super.awakeFromJSONRepresentation(json);

		// The issue must be attached before this call, because page indexes only have meaning
		// against its page list.
		Issue issue = getIssue();
		if (issue == null)
		{
			throw new IllegalStateException("Issue is null");
		}

		try
		{
			ArrayList<Page> pages = new ArrayList<>();

			JSONArray pageIndexesJSON = json.getJSONArray("pageIndexes");
			for (int i = 0; i < pageIndexesJSON.length(); i++)
			{
				// Each index picks the page at that position in the issue. For example,
				// pageIndexes [4, 5] gives this article the issue's fifth and sixth pages, and
				// each is relinked to this article.
				int index = pageIndexesJSON.getInt(i);
				Page pageFromIssue = issue.getPages().get(index);

				pageFromIssue.setArticle(this);

				pages.add(pageFromIssue);
			}

			mPages = pages;
		}
		catch (JSONException e)
		{
			// A missing or non-array pageIndexes, or a non-integer entry, surfaces as an unchecked
			// IllegalArgumentException because this override declares no checked exceptions.
			throw new IllegalArgumentException("Invalid pageIndexes", e);
		}
	}

	public String getAuthor()
	{
		return mAuthor;
	}

	public Page getFirstPage()
	{
		return getPages().get(0);
	}

	public String getGuid()
	{
		return mGuid;
	}

	public String getID()
	{
		return mID;
	}

	/**
	 * Gives the zero-based position of the first page in the issue and throws if the pages list is
	 * empty. The display variant adds one, so a first page at index 0 shows as 1.
	 */
	public int getIndexOfFirstPage()
	{
		return getPages().get(0).getIndexInIssue();
	}

	public int getIndexOfFirstPageForDisplay()
	{
		return getIndexOfFirstPage() + 1;
	}

	public Issue getIssue()
	{
		return mIssue;
	}

	public String getKicker()
	{
		return mKicker;
	}

	public ArrayList<Page> getPages()
	{
		return mPages;
	}

	public String getShortDescription()
	{
		return mShortDescription;
	}

	public SpreadLayoutMode getSpreadLayoutMode()
	{
		return mSpreadLayoutMode;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public boolean isShownInToc()
	{
		return mShowInToc;
	}

	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException
	{
		JSONObject json = super.jsonRepresentationInternal();

		if (mID != null)
		{
			json.put("id", mID);
		}

		if (mGuid != null)
		{
			json.put("guid", mGuid);
		}

		if (mTitle != null)
		{
			json.put("title", mTitle);
		}

		if (mAuthor != null)
		{
			json.put("author", mAuthor);
		}

		if (mKicker != null)
		{
			json.put("kicker", mKicker);
		}

		if (mShortDescription != null)
		{
			json.put("shortDescription", mShortDescription);
		}

		json.put("showInTOC", mShowInToc);

		if (mSpreadLayoutMode != null)
		{
			json.put("spreadLayoutMode", mSpreadLayoutMode.toInt());
		}

		JSONArray pageIndexes = new JSONArray();
		for (Page page : mPages)
		{
			pageIndexes.put(page.getIndexInIssue());
		}
		json.put("pageIndexes", pageIndexes);

		return json;
	}

	@Override
	public ArrayList<String> requiredJSONKeys()
	{
		ArrayList<String> requiredJSONKeys = super.requiredJSONKeys();

		requiredJSONKeys.add("pageIndexes");

		return requiredJSONKeys;
	}

	public void setAuthor(String author)
	{
		mAuthor = author;
	}

	public void setGuid(String guid)
	{
		mGuid = guid;
	}

	public void setID(String ID)
	{
		mID = ID;
	}

	public void setIssue(Issue issue)
	{
		mIssue = issue;
	}

	public void setKicker(String kicker)
	{
		mKicker = kicker;
	}

	/**
	 * Takes the given list as is and sets each page's article to this one, the same linking done
	 * when loading from JSON.
	 */
	public void setPages(ArrayList<Page> pages)
	{
		mPages = pages;

		for (Page page : mPages)
		{
			page.setArticle(this);
		}
	}

	public void setShortDescription(String shortDescription)
	{
		mShortDescription = shortDescription;
	}

	public void setShowInToc(boolean showInToc)
	{
		mShowInToc = showInToc;
	}

	public void setSpreadLayoutMode(SpreadLayoutMode mode)
	{
		mSpreadLayoutMode = mode;
	}

	public void setTitle(String title)
	{
		mTitle = title;
	}
}
