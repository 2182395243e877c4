/*
 * String keys for edition analytics: event names that AnalyticsEventWriter passes to Event.create,
 * and attribute names it attaches to those events. The keys are compile-time constants, so callers
 * can use them directly. The single INSTANCE exists only because the private constructor blocks
 * any other instance.
 */
package fi.selbenix.editions;

/**
 * Names of the edition analytics events and their attributes.
 */
public final class EditionEventKeys {
    /**
     * Issue's analytics.
     */
    public static final String EVENT_DID_OPEN_ISSUE = "Opened issue";
    /**
     * These event names equal the ids in AnalyticsEventId one for one, including the open-issue
     * id, which there is named EVENT_DID_BEGIN_READING.
     */
    public static final String EVENT_DID_NAVIGATE_TO_PAGE = "Did navigate to page";
    public static final String EVENT_DID_NAVIGATE_TO_PAGE_GRID_VIEW = "Did navigate to page grid view";
    public static final String EVENT_DID_ROTATE_TO_ORIENTATION = "Did rotate to orientation";
    public static final String EVENT_DID_OPEN_TOC_LIST = "Did open TOC list";
    public static final String EVENT_DID_CLOSE_TOC_LIST = "Did close TOC list";
    public static final String EVENT_DID_OPEN_LINK = "Page did open link";
    public static final String EVENT_DID_DESTROY_READING_ACTIVITY = "Did destroy reading activity";
    public static final String EVENT_DID_START_FILLING_CROSSWORD = "Did start filling crossword";

    /**
     * Organization attributes.
     */
    public static final String ATTRIBUTE_PRODUCT = "Product";
    public static final String ATTRIBUTE_ORGANIZATION = "Organization";

    /**
     * Standard analytics attributes.
     */
    public static final String ATTRIBUTE_ISSUE_GUID = "IssueGuid";
    /**
     * AnalyticsEventWriter writes ProductName, IssueName, ProductTag and IssueGuid as literal
     * strings equal to these values, so changing a value here does not change what it sends.
     */
    public static final String ATTRIBUTE_ISSUE_NAME = "IssueName";
    public static final String ATTRIBUTE_ISSUE_PAGE_COUNT = "IssuePageCount";
    /**
     * The writer stores both page numbers one-based: a zero-based index of 0 is reported as "1".
     */
    public static final String ATTRIBUTE_CONTENT_PAGE_NUMBER = "IssueContentPageNumber";
    public static final String ATTRIBUTE_PAGE_NUMBER = "IssuePageNumber";
    public static final String ATTRIBUTE_ISSUE_PAGE_GUID = "IssuePageGuid";
    public static final String ATTRIBUTE_PRODUCT_NAME = "ProductName";
    public static final String ATTRIBUTE_PRODUCT_TAG = "ProductTag";
    public static final String ATTRIBUTE_PAGE_TITLE = "IssuePageTitle";
    public static final String ATTRIBUTE_PAGE_CATEGORY = "IssuePageCategory";
    public static final String ATTRIBUTE_PAGE_ANALYTICS_ID = "PageAnalyticsID";
    public static final String ATTRIBUTE_URL = "URL";
    /**
     * The writer reports this value as whole seconds, truncated by integer division.
     */
    public static final String ATTRIBUTE_PAGE_VIEW_DURATION = "PageViewDuration";

    /**
     * Shared instance, the only one that can exist because the constructor is private.
     */
    public static final EditionEventKeys INSTANCE = new EditionEventKeys();

    private EditionEventKeys() {
    }

    /**
     * Empty static method, so calling it has no effect.
     */
    public static void getATTRIBUTE_ORGANIZATION$annotations() {
    }

    public static void getATTRIBUTE_PRODUCT$annotations() {
    }
}
