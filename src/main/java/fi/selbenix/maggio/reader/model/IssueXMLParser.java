/*
 * Reads an issue's XML metadata from a stream with the Android pull parser and builds an Issue
 * with its articles, pages, page orientations, thumbnails, HTML overlays and ad descriptors. parse
 * delegates to parsePrivate, which sets up the parser, hands it to parseIssueWithParser and closes
 * the stream in every case. Parsing is recursive descent over one shared cursor: each nested
 * method (articles, page, positioned objects, object) expects to sit on its own start tag,
 * advances with next() and returns on its own end tag, so the caller's loop resumes right after
 * that element. After the event loop, issues using spreads get landscape orientations added for ad
 * pages, and spreads whose pages lack a common pair of orientations are forced to the one they
 * share.
 */
package fi.selbenix.maggio.reader.model;

import android.util.Xml;
import android.webkit.MimeTypeMap;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IssueXMLParser {
    /**
     * Passed to require as the namespace; a null namespace there matches any, which fits with
     * namespace processing being switched off below.
     */
    private static final String ns = null;

    /**
     * One formatter is reused by every parseDate call: date, 24-hour time and a numeric zone
     * offset such as +0200. SimpleDateFormat keeps mutable state, so a single parser instance
     * should not parse on several threads at once.
     */
    private final SimpleDateFormat mDateFormat;

    public IssueXMLParser() {
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
    }

    /**
     * Returns the built Issue, or null when parsePrivate logged and swallowed an error; any
     * exception that does escape is logged and wrapped in XMLParsingException.
     */
    public Issue parse(InputStream is) throws XMLParsingException {
        try {
            return parsePrivate(is);
        } catch (Exception ex) {
            Log.error("Parsing issue failed with exception", ex);
            throw new XMLParsingException("XML parsing error", ex);
        }
    }

    /**
     * Exceptions from parser setup or parsing are logged and turned into a null result rather than
     * propagated. The stream is closed in the finally block, so the caller must not reuse it after
     * this call.
     */
    private Issue parsePrivate(InputStream is) throws XmlPullParserException, IOException, XMLParsingException {
        Issue issue = null;

        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, tag names are compared as the raw names written in
            // the document.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser pick the encoding from the XML declaration or its
            // default.
            parser.setInput(is, null);
            // Skips the prolog and whitespace to the root start tag, which parseIssueWithParser
            // then requires to be issue.
            parser.nextTag();

            issue = parseIssueWithParser(parser);
        } catch (Exception ex) {
            Log.error("Parsing issue failed with exception", ex);
        } finally {
            try {
                is.close();
            } catch (Exception ex) {
                Log.error("Closing issue InputStream failed with exception", ex);
            }
        }

        return issue;
    }

    /**
     * Walks every event up to the end of the document. The issue element's attributes create the
     * Issue; each child branch throws if no Issue exists yet. Elements such as items are consumed
     * by helper methods that stop on their own end tag, so the next() at the bottom of the loop
     * continues after them.
     */
    private Issue parseIssueWithParser(XmlPullParser parser) throws XmlPullParserException, IOException, XMLParsingException {
        // A root element other than issue raises XmlPullParserException here, which parsePrivate
        // catches and turns into null.
        parser.require(XmlPullParser.START_TAG, ns, "issue");

        Issue issue = null;
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    String tagName = parser.getName();

                    if (tagName.equals("issue")) {
                        String zoomEnabled = parser.getAttributeValue(null, "zoom_enabled");
                        String useSpreads = parser.getAttributeValue(null, "use_spreads");

                        // The zoom factor and both version numbers must be present and numeric: a
                        // missing or non-numeric value throws from the parse call and ends the
                        // whole parse.
                        float maximumZoomFactor = Float.parseFloat(parser.getAttributeValue(null, "maximum_zoom_factor"));
                        String publishedDate = parser.getAttributeValue(null, "published_date");
                        String displayType = parser.getAttributeValue(null, "display_type");
                        String productName = parser.getAttributeValue(null, "product_name");
                        String productTag = parser.getAttributeValue(null, "product_tag");
                        String productBundleIdentifier = parser.getAttributeValue(null, "product");
                        int metadataVersion = Integer.parseInt(parser.getAttributeValue(null, "metadata_version"));
                        int packageVersion = Integer.parseInt(parser.getAttributeValue(null, "package_version"));
                        String guid = parser.getAttributeValue(null, "guid");
                        String adSlotName = parser.getAttributeValue(null, "richie_ad_slot_name");

                        // Required: guid and use_spreads present, metadata and package versions
                        // both at least Issue.METADATA_VERSION_MINIMUM, and a zoom factor from 1
                        // to 10 inclusive. For example 2.5 passes while 0.5 or 12 fail. On failure
                        // every attribute is logged and null is returned at once, so nothing else
                        // in the document is read.
                        if ((guid == null) || (useSpreads == null) || (metadataVersion < Issue.METADATA_VERSION_MINIMUM) ||
                                (packageVersion < Issue.METADATA_VERSION_MINIMUM) || (maximumZoomFactor < 1) || (maximumZoomFactor > 10)) {
                            Log.warn("Invalid issue element attributes:");
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                Log.warn("     '" + parser.getAttributeName(i) + "' = '" + parser.getAttributeValue(i) + "'");
                            }
                            return null;
                        }

                        // A missing, empty or unparseable published_date gives a null publish date
                        // rather than a failure.
                        Date date = parseDate(publishedDate);

                        issue = new Issue();
                        issue.setGUID(guid);
                        issue.setMetadataVersion(metadataVersion);
                        issue.setPackageVersion(packageVersion);
                        issue.setVariantName(displayType);
                        issue.setProductName(productName);
                        issue.setProductTag(productTag);
                        issue.setProduct(productBundleIdentifier);
                        issue.setPublishDate(date);
                        // parseBoolean accepts "true" in any case or a positive integer; an absent
                        // zoom_enabled means no zooming.
                        issue.setSupportsZooming(parseBoolean(zoomEnabled));
                        issue.setMaximumZoomFactor(maximumZoomFactor);
                        issue.setUsesSpreadLayout(parseBoolean(useSpreads));
                        issue.setAdSlotName(adSlotName);

                    } else if (tagName.equals("prerenderportraitsize_unzoomed")) {
                        // Each child branch repeats this guard; the exception ends the parse and
                        // parsePrivate logs it and returns null.
                        if (issue == null) {
                            throw new XMLParsingException("No issue in '" + tagName + "' element.");
                        }

                        // Only the element's presence matters; its content is ignored and the loop
                        // simply steps through it.
                        issue.setSupportsPortrait(true);

                    } else if (tagName.equals("prerenderlandscapesize_unzoomed")) {
                        if (issue == null) {
                            throw new XMLParsingException("No issue in '" + tagName + "' element.");
                        }

                        issue.setSupportsLandscape(true);

                    } else if (tagName.equals("issuedescription")) {
                        if (issue == null) {
                            throw new XMLParsingException("No issue in '" + tagName + "' element.");
                        }

                        // parseText consumes the element's text and leaves the cursor on its end
                        // tag.
                        issue.setTitle(parseText(parser));

                    } else if (tagName.equals("longdescription")) {
                        if (issue == null) {
                            throw new XMLParsingException("No issue in '" + tagName + "' element.");
                        }

                        issue.setLongDescription(parseText(parser));

                    } else if (tagName.equals("items")) {
                        if (issue == null) {
                            throw new XMLParsingException("No issue in '" + tagName + "' element.");
                        }

                        // Filled by parseObject, keyed by each ad's tag; a later ad with the same
                        // tag replaces the earlier entry.
                        HashMap<String, AdInfo> adInfos = new HashMap<>();
                        // hasAdSlot is true when the issue element carried an ad slot name;
                        // parsePage then drops pages marked as replaceable by customized ads.
                        ArrayList<Article> articles = parseArticles(parser, adInfos, issue.getAdSlotName() != null);
                        // Gives each article a back-reference to its issue.
                        for (Article article : articles) {
                            article.setIssue(issue);
                        }
                        issue.setArticles(articles);
                        issue.setAdInfos(adInfos);

                    } else if (tagName.equals("common_bitmap_store")) {
                        String value = parseText(parser);
                        String filePath = parseFilePath(value);
                        issue.setCommonBitmapStorePath(filePath);
                    }

                    break;
                }
                case XmlPullParser.END_TAG: {
                    String tagName = parser.getName();

                    // The issue end tag needs no work; the loop continues until END_DOCUMENT.
                    if (tagName.equals("issue")) {
                        //nop
                    }

                    break;
                }
            }

            // Helper methods leave the cursor on their closing tag, so this call moves past it to
            // the following event.
            eventType = parser.next();
        }

        // Post-processing for spread layouts only; it runs after all articles and pages have been
        // attached.
        if (issue != null && issue.usesSpreadLayout()) {
            // create landscape page orientation for ads if missing
            for (Page page : issue.getPages()) {
                // adID is set on a page by parseObject when one of its objects is an ad.
                if (page.getAdID() != null) {
                    if (!page.hasPageOrientationForOrientation(Orientation.LANDSCAPE)) {
                        // A missing landscape orientation is filled in with the screen's landscape
                        // size and an empty file reference, so the ad page can appear in landscape
                        // spreads.
                        PageOrientation landscapePageOrientation = new PageOrientation();
                        landscapePageOrientation.setOrientation(Orientation.LANDSCAPE);
                        landscapePageOrientation.setPageSize(issue.getScreenLandscapeSize());
                        landscapePageOrientation.setPageFileReference(new PageFileReference());
                        page.setLandscapePageOrientation(landscapePageOrientation);
                    }

                    if (page.hasPageOrientationForOrientation(Orientation.PORTRAIT)) {
                        // An existing portrait orientation on an ad page takes the screen's
                        // portrait size in place of the size read from XML.
                        page.getPortraitPageOrientation().setPageSize(issue.getScreenPortraitSize());
                    }
                }
            }

            // spreads whose pages don't all have both orientations are forced to the one they all have
            for (Spread spread : issue.getSpreads()) {
                // Both flags start true and are ANDed over the spread's pages, so each stays true
                // only if every page has that orientation; a spread with no pages keeps both true
                // and is not forced.
                boolean hasAllPortraitPages = true;
                boolean hasAllLandscapePages = true;
                for (Page page : spread.getPages()) {
                    hasAllPortraitPages = hasAllPortraitPages && page.hasPageOrientationForOrientation(Orientation.PORTRAIT);
                    hasAllLandscapePages = hasAllLandscapePages && page.hasPageOrientationForOrientation(Orientation.LANDSCAPE);
                }
                // At least one orientation must be shared by all pages of the spread.
                Assertions.assertTrue(hasAllPortraitPages || hasAllLandscapePages);

                if (!hasAllPortraitPages || !hasAllLandscapePages) {
                    // Example: pages [portrait and landscape, portrait only] give portrait true
                    // and landscape false, so the spread is forced to PORTRAIT; if every page has
                    // only landscape it is forced to LANDSCAPE.
                    spread.setForcedPageOrientation(hasAllPortraitPages ? Orientation.PORTRAIT : Orientation.LANDSCAPE);
                }
            }
        }

        return issue;
    }

    /**
     * An item start tag opens an article with a fresh page list, child elements fill it in, and
     * the item end tag attaches the pages and appends the article; the items end tag returns the
     * list. A nested item, a child outside an item or reaching the document end throws.
     */
    private ArrayList<Article> parseArticles(XmlPullParser parser, HashMap<String, AdInfo> adInfos, boolean hasAdSlot) throws XmlPullParserException, IOException, XMLParsingException {
        parser.require(XmlPullParser.START_TAG, null, "items");

        ArrayList<Article> articles = new ArrayList<Article>();
        ArrayList<Page> pages = null;
        Article article = null;
        // The current event is the items start tag itself, which matches none of the branches
        // below.
        int eventType = parser.getEventType();

        while (true) {
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    throw new XMLParsingException("Unexpected articles parsing end reached");
                case XmlPullParser.START_TAG: {
                    String tagName = parser.getName();

                    if (tagName.equals("item")) {
                        if (article != null) {
                            throw new XMLParsingException("Current article is not null when starting a new one");
                        }
                        // This is the beginning of a new article
                        article = new Article();
                        // Articles appear in the table of contents unless an intent element says
                        // otherwise.
                        article.setShowInToc(true);
                        pages = new ArrayList<Page>();

                    } else if (tagName.equals("id")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + tagName + "' element.");
                        }

                        article.setID(parseText(parser));

                    } else if (tagName.equals("id")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + tagName + "' element.");
                        }

                        article.setID(parseText(parser));

                    } else if (tagName.equals("guid")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + tagName + "' element.");
                        }

                        article.setGuid(parseText(parser));

                    } else if (tagName.equals("category")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + tagName + "' element.");
                        }

                        article.setKicker(parseText(parser));

                    } else if (tagName.equals("title")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + tagName + "' element.");
                        }

                        article.setTitle(parseText(parser));

                    } else if (tagName.equals("description")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + tagName + "' element.");
                        }

                        article.setShortDescription(parseText(parser));

                    } else if (tagName.equals("author")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + tagName + "' element.");
                        }

                        article.setAuthor(parseText(parser));

                    } else if (tagName.equals("intent")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + tagName + "' element.");
                        }

                        String showInToc = parseText(parser);
                        // Only the exact text "not_shown_in_toc" hides the article; any other
                        // text, including empty, keeps it shown.
                        article.setShowInToc(!(showInToc != null && showInToc.equals("not_shown_in_toc")));

                    } else if (tagName.equals("spread_layout")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + tagName + "' element.");
                        }

                        String spreadLayoutMode = parseText(parser);
                        // "right" puts the first page on the right; any other value, including
                        // empty, gives DEFAULT.
                        if (spreadLayoutMode != null && spreadLayoutMode.equals("right")) {
                            article.setSpreadLayoutMode(Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT);
                        } else {
                            article.setSpreadLayoutMode(Article.SpreadLayoutMode.DEFAULT);
                        }

                    } else if (tagName.equals("author")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + tagName + "' element.");
                        }

                        article.setAuthor(parseText(parser));

                    } else if (tagName.equals("page")) {
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + tagName + "' element.");
                        }

                        // parsePage returns null for a page replaced by customized ads; such pages
                        // are left out.
                        Page page = parsePage(parser, adInfos, hasAdSlot);
                        if (page != null) {
                            page.setArticle(article);
                            pages.add(page);
                        }
                    }

                    break;
                }

                case XmlPullParser.END_TAG: {
                    String tagName = parser.getName();

                    if (tagName.equals("item")) {
                        // This is the end of the current article
                        if (article == null) {
                            throw new XMLParsingException("No article in '" + tagName + "' element end.");
                        }

                        // The page list is handed to the article and both are reset below, so the
                        // next item starts with fresh state.
                        article.setPages(pages);
                        articles.add(article);

                        pages = null;
                        article = null;

                    } else if (tagName.equals("items")) {
                        if (article != null) {
                            throw new XMLParsingException("Article not null in '" + tagName + "' element end.");
                        }
                        // Returns with the cursor on the items end tag; the caller's next() moves
                        // past it.
                        return articles;
                    }

                    break;
                }
            }

            eventType = parser.next();
        }

    }

    /**
     * lastPageOrientation is the verticalpage or horizontalpage element currently open; file-path
     * children attach to that orientation's file reference. Its end tag decides the reference type
     * and clears the slot, and the page end tag returns the page, or null when it is replaceable
     * by customized ads and the issue has an ad slot.
     */
    private Page parsePage(XmlPullParser parser, HashMap<String, AdInfo> adInfos, boolean hasAdSlot) throws XmlPullParserException, IOException, XMLParsingException {
        parser.require(XmlPullParser.START_TAG, null, "page");

        boolean replacableByCustomizedAds = false;
        boolean noAdsAfter = false;
        PageOrientation lastPageOrientation = null;
        Page page = new Page();

        // The first event is the page start tag itself, handled by the "page" branch below to read
        // its attributes.
        int eventType = parser.getEventType();
        while (true) {
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    throw new XMLParsingException("Unexpected page parsing end reached");
                case XmlPullParser.START_TAG: {
                    String tagName = parser.getName();

                    if (tagName.equals("guid")) {
                        String guid = parseText(parser);
                        page.setGuid(guid);
                    } else if (tagName.equals("analytics_id")) {
                        String pageAnalyticsID = parseText(parser);
                        page.setAnalyticsID(pageAnalyticsID);

                    } else if (tagName.equals("page")) {
                        // Both attributes default to false when absent.
                        replacableByCustomizedAds = getBooleanAttribute(parser, "replaceable_by_customized_ads");
                        noAdsAfter = getBooleanAttribute(parser, "no_ads_after");
                        page.setNoAdsAfter(noAdsAfter);

                    } else if (tagName.equals("verticalpage")) {
                        // verticalpage is the portrait orientation, horizontalpage the landscape
                        // one; a repeated element replaces the earlier orientation.
                        lastPageOrientation = getPageOrientation(parser, Orientation.PORTRAIT);
                        page.setPortraitPageOrientation(lastPageOrientation);

                    } else if (tagName.equals("horizontalpage")) {
                        lastPageOrientation = getPageOrientation(parser, Orientation.LANDSCAPE);
                        page.setLandscapePageOrientation(lastPageOrientation);

                    } else if (tagName.equals("ppreview")) {
                        // These file children are only allowed inside an orientation element and
                        // throw otherwise.
                        checkCurrentPageOrientationAtElement(lastPageOrientation, tagName);
                        String path = parseFilePath(parseText(parser));
                        PageFileReference reference = currentPageFileReference(lastPageOrientation);
                        reference.setFilePath(path);

                    } else if (tagName.equals("content_data")) {
                        checkCurrentPageOrientationAtElement(lastPageOrientation, tagName);
                        String path = parseFilePath(parseText(parser));
                        PageFileReference reference = currentPageFileReference(lastPageOrientation);
                        reference.setContentDataPath(path);

                    } else if (tagName.equals("objects_positioned")) {
                        if (lastPageOrientation == null) {
                            throw new XMLParsingException("Current pageOrientation is null in '" + tagName + "' element");
                        }

                        parseObjectsPositioned(parser, lastPageOrientation, adInfos);

                    } else if (tagName.equals("mdf")) {
                        checkCurrentPageOrientationAtElement(lastPageOrientation, tagName);
                        String path = parseFilePath(parseText(parser));
                        PageFileReference reference = currentPageFileReference(lastPageOrientation);
                        reference.setMdfPath(path);

                    } else if (tagName.equals("bitmap_store")) {
                        checkCurrentPageOrientationAtElement(lastPageOrientation, tagName);
                        String path = parseFilePath(parseText(parser));
                        PageFileReference reference = currentPageFileReference(lastPageOrientation);
                        reference.setBitmapStorePath(path);

                    } else if (tagName.equals("text_store")) {
                        checkCurrentPageOrientationAtElement(lastPageOrientation, tagName);
                        String path = parseFilePath(parseText(parser));
                        PageFileReference reference = currentPageFileReference(lastPageOrientation);
                        reference.setTextStorePath(path);

                    } else if (tagName.equals("thumbnail")) {
                        if (lastPageOrientation == null) {
                            throw new XMLParsingException("Current pageOrientation is null in '" + tagName + "' element");
                        }

                        // Thumbnail width and height are optional: if either is missing the size
                        // is null, and a value outside 1 to 9999 throws.
                        Size thumbnailSize = getSizeAttributes(parser, "width", "height");

                        String path = parseFilePath(parseText(parser));

                        PageFileReference fileReference = new PageFileReference();
                        fileReference.setFilePath(path);

                        Thumbnail thumbnail = new Thumbnail();
                        thumbnail.setFileReference(fileReference);
                        thumbnail.setSize(thumbnailSize);

                        // Each thumbnail element replaces the list with a single entry, so only
                        // the last thumbnail in an orientation is kept.
                        ArrayList<Thumbnail> thumbnails = new ArrayList<Thumbnail>(Arrays.asList(thumbnail));
                        lastPageOrientation.setThumbnails(thumbnails);
                        // Marks thumbnail and large-image processing as already done for this
                        // orientation.
                        lastPageOrientation.setThumbnailsProcessed(true);
                        lastPageOrientation.setLargeImageProcessed(true);
                    }

                    break;
                }

                case XmlPullParser.END_TAG: {
                    String tagName = parser.getName();

                    if (tagName.equals("verticalpage") || tagName.equals("horizontalpage")) {
                        // Creates an empty reference when no file child was seen, so a type is
                        // always set.
                        PageFileReference pageReference = currentPageFileReference(lastPageOrientation);
                        String filePath = pageReference.getFilePath();
                        // A file path decides the type by its extension, e.g. "pages/p1.pdf"
                        // passes "pdf" to typeFromFileExtension; without a file path, an mdf path
                        // gives MDF and neither gives UNKNOWN.
                        if (filePath == null) {
                            if (pageReference.getMdfPath() != null) {
                                pageReference.setType(PageFileReference.PageFileReferenceType.MDF);
                            } else {
                                pageReference.setType(PageFileReference.PageFileReferenceType.UNKNOWN);
                            }
                        } else {
                            pageReference.setType(PageFileReference.typeFromFileExtension(MimeTypeMap.getFileExtensionFromUrl(filePath)));
                        }

                        // Clearing the slot makes later file children outside an orientation throw
                        // and satisfies the assertion at the page end.
                        lastPageOrientation = null;

                    } else if (tagName.equals("page")) {
                        Assertions.assertTrue(lastPageOrientation == null);

                        // Example: replaceable and the issue has an ad slot gives null, dropping
                        // the page; replaceable without an ad slot keeps the page.
                        return ((replacableByCustomizedAds && hasAdSlot) ? null : page);
                    }

                    break;
                }
            }

            eventType = parser.next();
        }
    }

    /**
     * Loops until its own end tag, passing each object start tag to parseObject and ignoring other
     * tags.
     */
    private void parseObjectsPositioned(XmlPullParser parser, PageOrientation pageOrientation, HashMap<String, AdInfo> adInfos) throws XmlPullParserException, IOException, XMLParsingException {
        parser.require(XmlPullParser.START_TAG, null, "objects_positioned");

        int eventType = parser.getEventType();
        while (true) {
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:

                    throw new XMLParsingException("Unexpected page parsing end reached");
                case XmlPullParser.START_TAG:

                    if (parser.getName().equals("object")) {
                        parseObject(parser, pageOrientation, adInfos);
                    }
                    break;
                case XmlPullParser.END_TAG:

                    if (parser.getName().equals("objects_positioned")) {
                        return;
                    }
                    break;
            }

            eventType = parser.next();
        }
    }

    /**
     * Collects type, root and intrinsic size across the object's children and builds an HTML
     * overlay on the object end tag; ad information is registered as soon as its element is read.
     */
    private void parseObject(XmlPullParser parser, PageOrientation pageOrientation, HashMap<String, AdInfo> adInfos) throws XmlPullParserException, IOException, XMLParsingException {
        parser.require(XmlPullParser.START_TAG, null, "object");

        boolean isHTMLObject = false;
        String root = null;
        Size intrinsicSize = null;

        int eventType = parser.getEventType();
        while (true) {
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:

                    throw new XMLParsingException("Unexpected page parsing end reached");
                case XmlPullParser.START_TAG:

                    String tagName = parser.getName();
                    if (tagName.equals("type")) {

                        // Only the htmloverlay type yields an overlay; other objects can still
                        // contribute ad information.
                        if (parseText(parser).equals("htmloverlay")) {
                            isHTMLObject = true;
                        }
                    } else if (tagName.equals("root")) {

                        root = parseFilePath(parseText(parser));

                    } else if (tagName.equals("intrinsic_size")) {
                        // both attributes are required here
                        String widthString = parser.getAttributeValue(null, "width");
                        String heightString = parser.getAttributeValue(null, "height");
                        // Both attributes must be numeric: a missing one throws
                        // NumberFormatException, and values must lie from 1 to 9999.
                        int width = Integer.parseInt(widthString);
                        int height = Integer.parseInt(heightString);
                        if (width <= 0 || width >= 10000 || height <= 0 || height >= 10000) {
                            throw new XMLParsingException("Invalid size");
                        }

                        intrinsicSize = new Size(width, height);
                    } else if (tagName.equals("richie_ad")) {
                        String adID = parser.getAttributeValue(null, "tag");
                        String urlString = parser.getAttributeValue(null, "url");
                        String sizeString = parser.getAttributeValue(null, "size");
                        // size and url are required: a missing size fails parseLong and a missing
                        // or malformed url throws MalformedURLException; an empty tag or a size of
                        // zero or less throws XMLParsingException.
                        long size = Long.parseLong(sizeString);
                        URL url = new URL(urlString);

                        if ((adID == null) || (adID.length() == 0) || (size <= 0)) {
                            throw new XMLParsingException("Invalid '" + tagName + "' element, adID = '" + adID + "', url='" + urlString + "', size='" + sizeString + "'");
                        }

                        AdInfo adInfo = new AdInfo();
                        adInfo.setIdentifier(adID);
                        adInfo.setPackageURL(url);
                        adInfo.setByteSize(size);
                        // Keyed by tag, so a second ad with the same tag replaces the first in the
                        // map.
                        adInfos.put(adID, adInfo);

                        // mark the page as carrying this ad
                        pageOrientation.getPage().setAdID(adID);
                    }

                    break;
                case XmlPullParser.END_TAG:

                    if (parser.getName().equals("object")) {
                        // root and intrinsicSize stay null when their child elements are absent.
                        if (isHTMLObject) {
                            HtmlOverlay htmlOverlay = new HtmlOverlay();

                            htmlOverlay.setFilePath(root);
                            htmlOverlay.setIntrinsicSize(intrinsicSize);

                            // Creates the overlay list on first use and appends, so several
                            // overlays on one orientation accumulate in document order.
                            ArrayList<HtmlOverlay> htmlOverlays = pageOrientation.getHtmlOverlays();
                            if (htmlOverlays == null) {
                                htmlOverlays = new ArrayList<>();
                            }

                            htmlOverlays.add(htmlOverlay);
                            pageOrientation.setHtmlOverlays(htmlOverlays);
                        }

                        return;
                    }
                    break;
            }

            eventType = parser.next();
        }
    }

    /**
     * Advances one event: for a text node it returns the text and moves to the next tag, normally
     * the element's end tag; for an empty element the next event is already the end tag and "" is
     * returned. Either way the cursor ends on the end tag.
     */
    private String parseText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private String parseFilePath(String fileURL) throws XmlPullParserException, IOException, XMLParsingException {
        if (!fileURL.startsWith("file://")) {
            return null;
        }

        return fileURL.substring(7);
    }

    /**
     * Returns null for null, empty or unparseable text, logging a warning in the last case.
     */
    private Date parseDate(String dateString) {
        if (dateString == null || dateString.length() == 0) {
            return null;
        }

        Date date;
        try {
            date = mDateFormat.parse(dateString);
        } catch (ParseException e) {
            Log.warn("Coulnd't parse date '" + dateString + "'.");
            date = null;
        }

        return date;
    }

    /**
     * "true" in any case returns before parseInt runs; "1" or "3" give true; "0" or "-1" give
     * false; "yes" makes parseInt throw, which is caught and gives false.
     */
    private boolean parseBoolean(String value) {
        if (value == null) {
            return false;
        }

        try {
            return (Boolean.parseBoolean(value) || (Integer.parseInt(value) > 0));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A missing attribute counts as false.
     */
    private boolean getBooleanAttribute(XmlPullParser parser, String attributeName) {
        String value = parser.getAttributeValue(null, attributeName);
        return (value != null && parseBoolean(value));
    }

    /**
     * width and height are required and throw when missing or out of range; the original size is
     * optional and may be null.
     */
    private PageOrientation getPageOrientation(XmlPullParser parser, Orientation pageOrientation) throws XMLParsingException {
        PageOrientation orientation = new PageOrientation();
        orientation.setOrientation(pageOrientation);

        Size pageSize = getSizeAttributes(parser, "width", "height");
        if (pageSize == null) {
            throw new XMLParsingException("Page size cannot be null");
        }

        orientation.setPageSize(pageSize);

        Size originalPageSize = getSizeAttributes(parser, "original_width", "original_height");
        orientation.setOriginalPageSize(originalPageSize);

        return orientation;
    }

    /**
     * Returns null if either attribute is missing; both must parse as integers from 1 to 9999.
     * Example: width "1024", height "768" gives Size(1024, 768); width "0" throws, and non-numeric
     * text throws NumberFormatException.
     */
    private Size getSizeAttributes(XmlPullParser parser, String widthAttribName, String heightAttribName) throws XMLParsingException {
        String widthString = parser.getAttributeValue(null, widthAttribName);
        String heightString = parser.getAttributeValue(null, heightAttribName);
        if (widthString == null || heightString == null) {
            return null;
        }

        int width = Integer.parseInt(widthString);
        int height = Integer.parseInt(heightString);
        if (width <= 0 || width >= 10000 || height <= 0 || height >= 10000) {
            throw new XMLParsingException("Invalid size");
        }

        return new Size(width, height);
    }

    /**
     * Creates and stores the reference on first use, so all file children of one orientation fill
     * the same object.
     */
    private PageFileReference currentPageFileReference(PageOrientation pageOrientation) {
        PageFileReference pageFileReference = pageOrientation.getPageFileReference();
        if (pageFileReference == null) {
            pageFileReference = new PageFileReference();
            pageOrientation.setPageFileReference(pageFileReference);
        }

        return pageFileReference;
    }

    /**
     * Throws when a file child appears while no orientation element is open.
     */
    private void checkCurrentPageOrientationAtElement(PageOrientation pageOrientation, String tagName) throws XMLParsingException {
        if (pageOrientation == null) {
            throw new XMLParsingException("Current pageOrientation is null in '" + tagName + "' element");
        }
    }
}
