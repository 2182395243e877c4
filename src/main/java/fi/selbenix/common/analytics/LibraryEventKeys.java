/*
 * Collects the names of analytics events and of the attribute keys attached to them, so code that
 * builds or reads events can share one spelling. The class holds no state: its constructor is
 * private, and INSTANCE exists only as a static reference. Every field is a static final String
 * initialised from a literal, so it is a compile-time constant that Java copies into callers; code
 * compiled against an old value keeps that old literal until it is recompiled. Event names are
 * readable phrases, while attribute keys are mostly CamelCase identifiers.
 */
package fi.selbenix.common.analytics;

public final class LibraryEventKeys {

    /**
     * Private so that no further instances can be made from outside.
     */
    private LibraryEventKeys() { }

    /**
     * Created once when the class loads; it has no fields of its own to read.
     */
    public static final LibraryEventKeys INSTANCE = new LibraryEventKeys();

    // Event keys
    public static final String EVENT_FIRST_LAUNCH = "First launch";

    /**
     * Both names mark a request at the point it starts; successful sign-in has its own name below.
     */
    public static final String EVENT_FORGOT_PASSWORD = "Forgot password request started";
    public static final String EVENT_REGISTRATION = "Registration request started";

    public static final String EVENT_SIGN_IN_SUCCESSFUL = "Sign in successful";

    /**
     * Lifecycle and session phases each get their own name rather than one event carrying a state
     * attribute.
     */
    public static final String EVENT_DID_LAUNCH_TO_FOREGROUND = "Did Launch To Foreground";
    public static final String EVENT_DID_MOVE_TO_BACKGROUND = "Did Move To Background";
    public static final String EVENT_DID_MOVE_TO_FOREGROUND = "Did Move To Foreground";
    /**
     * Casing differs between neighbours, e.g. 'Did Move To Foreground' and 'Did start session', so
     * any match on these strings has to be exact.
     */
    public static final String EVENT_DID_START_SESSION = "Did start session";
    public static final String EVENT_DID_RESUME_SESSION = "Did resume session";
    public static final String EVENT_DID_END_SESSION = "Did end session";
    public static final String EVENT_DID_OPEN_PAGE_THROUGH_PUSH = "Did open page through push";

    /**
     * The only SECTION_ constant; its value follows the 'Area: action' form also used by the
     * article, settings and OAuth names.
     */
    public static final String SECTION_FRONT_OPEN_EVENT = "Section front: open";

    /**
     * Four download outcomes with separate names; resuming and stopping have their own names
     * further down.
     */
    public static final String EVENT_DOWNLOAD_BEGAN = "Download began";
    public static final String EVENT_DOWNLOAD_FAILED = "Download failed";
    public static final String EVENT_DOWNLOAD_CANCELLED = "Download cancelled";
    public static final String EVENT_DOWNLOAD_COMPLETED = "Download completed";

    public static final String EVENT_OPENED_ISSUE = "Opened issue";
    public static final String EVENT_PROCESSING_COMPLETED = "Processing completed";
    public static final String EVENT_TAPPED_ISSUE_IN_GRID = "Tapped Issue in grid";

    /**
     * Button and readiness names for a single issue, apart from the download outcome names above.
     */
    public static final String EVENT_STOPPED_DOWNLOAD = "Stopped download";
    public static final String EVENT_DOWNLOAD_BUTTON_TOUCHED = "Download button touched";
    public static final String EVENT_DOWNLOADED_ISSUE_READY_TO_READ = "Downloaded issue ready to read";

    public static final String EVENT_PROCESSING_RESUMED = "Processing resumed";
    public static final String EVENT_DOWNLOAD_RESUMED = "Download resumed";
    public static final String EVENT_DOWNLOAD_PROCESSING_STOPPED = "Download/processing stopped";

    /**
     * Only the first purchase value carries the IAP prefix, so these four names do not share a
     * common prefix.
     */
    public static final String EVENT_PURCHASE_BEGAN = "IAP Purchase Began";
    public static final String EVENT_PURCHASE_SUCCESSFUL = "Purchase Successful";
    public static final String EVENT_PURCHASE_FAILED = "Purchase Failed";
    public static final String EVENT_PURCHASE_CANCELLED = "Purchase Cancelled";
    public static final String EVENT_DID_DELETE_ISSUE_DIR = "Did delete issue dir";

    /**
     * Restore has a start name and two end names, one for success and one for failure.
     */
    public static final String EVENT_RESTORE_BEGAN = "Restore Began";
    public static final String EVENT_RESTORE_COMPLETED = "Restore Completed";
    public static final String EVENT_RESTORE_FAILED = "Restore Failed";

    public static final String EVENT_PURCHASE_OPTIONS_VIEW_DISPLAYED = "Purchase Options View Displayed";
    public static final String EVENT_PURCHASE_OPTIONS_VIEW_DISMISSED = "Purchase Options View Dismissed";

    /**
     * Uses the 'Area: action' form with a capitalised action, unlike 'Section front: open'.
     */
    public static final String EVENT_PAYMETER_OVERLAY_DISPLAY = "Paymeter overlay: Display";

    public static final String EVENT_DID_UPDATE_LATEST_AVAILABLE_ISSUE = "Did update latest available issue";

    // Article events
    public static final String EVENT_ARTICLE_PAGE_VIEW = "Article: page view";
    /**
     * The started variant is a separate name from the plain page view above, so the two are
     * distinct events.
     */
    public static final String EVENT_ARTICLE_PAGE_VIEW_STARTED = "Article: page view started";
    public static final String EVENT_ARTICLE_CLOSED = "Article: closed";
    /**
     * Has no 'Article:' prefix and says 'Articles', so a prefix match on 'Article:' skips it.
     */
    public static final String EVENT_ARTICLE_SWIPER_DID_NAVIGATE_TO_PAGE = "Articles swiper did navigate to page";
    /**
     * The constant names say PHOTOGALLERY while the values say slideshow and slide.
     */
    public static final String EVENT_ARTICLE_PHOTOGALLERY_OPEN = "Article: Open slideshow";
    public static final String EVENT_ARTICLE_PHOTOGALLERY_VIEW = "Article: Slide view";
    public static final String EVENT_ARTICLE_PHOTOGALLERY_CLOSE = "Article: Close slideshow";

    // OAuth flow events
    public static final String EVENT_OAUTH_FLOW_COMPLETE_LOGIN = "OAuth: login flow complete";
    public static final String EVENT_OAUTH_FLOW_COMPLETE_REGISTRATION = "OAuth: registration flow complete";

    /**
     * Settings names share the 'Settings:' prefix in their values.
     */
    public static final String EVENT_SETTINGS_OPEN = "Settings: open";
    public static final String EVENT_SETTINGS_LOGIN = "Settings: login";
    public static final String EVENT_SETTINGS_LOGOUT = "Settings: logout";
    public static final String EVENT_SETTINGS_PRIVACY_POLICY_CONSENT_BUTTON_TAPPED = "Settings: privacy policy consent button tapped";
    /**
     * The consent dialog has one name for each outcome, told apart only by 'with' and 'without'.
     */
    public static final String EVENT_DID_DISMISS_PRIVACY_POLICY_CONSENT_WITH_ALLOW = "Did dismiss privacy policy consent dialog with consent";
    public static final String EVENT_DID_DISMISS_PRIVACY_POLICY_CONSENT_WITH_DISALLOW = "Did dismiss privacy policy consent dialog without consent";
    /**
     * Named SETTINGS_ but its value has no 'Settings:' prefix.
     */
    public static final String EVENT_SETTINGS_OFFLINE_DOWNLOAD_COMPLETED = "Did Download Offline Content";

    // Event attribute keys
    public static final String ATTRIBUTE_SECTION = "Section";
    /**
     * Article attribute keys; each value drops the underscore form of its constant name.
     */
    public static final String ATTRIBUTE_ARTICLE_ID = "ArticleID";
    public static final String ATTRIBUTE_ARTICLE_TITLE = "ArticleTitle";
    public static final String ATTRIBUTE_ARTICLE_PATH = "ArticlePath";
    public static final String ATTRIBUTE_ARTICLE_CATEGORY = "ArticleCategory";
    public static final String ATTRIBUTE_ARTICLE_URL = "ArticleURL";
    public static final String ATTRIBUTE_ISSUE_GUID = "IssueGuid";
    public static final String ATTRIBUTE_APP_NAME = "AppName";

    public static final String ATTRIBUTE_URL = "URL";

    /**
     * Three timestamp keys: a plain one, one in the local time zone and one in UTC.
     */
    public static final String ATTRIBUTE_TIMESTAMP = "Timestamp";
    public static final String ATTRIBUTE_TIMESTAMP_WITH_TZ = "TimestampLocalTZ";
    public static final String ATTRIBUTE_TIMESTAMP_UTC = "TimestampUTC";

    public static final String ATTRIBUTE_PLATFORM = "Platform";
    public static final String ATTRIBUTE_DEVICE = "Device";
    public static final String ATTRIBUTE_SDK_VERSION = "SDKVersion";
    public static final String ATTRIBUTE_USER_AGENT = "UserAgent";
    public static final String ATTRIBUTE_ORIENTATION = "Orientation";
    public static final String ATTRIBUTE_GESTURE = "Gesture";
    public static final String ATTRIBUTE_NAVIGATION_SOURCE = "NavigationSource";
    public static final String ATTRIBUTE_PAGE_VIEW_DURATION = "PageViewDuration";

    /**
     * The constant says APP_VERSION but the key is only 'Version'.
     */
    public static final String ATTRIBUTE_APP_VERSION = "Version";
    public static final String ATTRIBUTE_DEVICE_MODEL = "DeviceModel";
    public static final String ATTRIBUTE_IS_ANDROID = "IsAndroid";
    public static final String ATTRIBUTE_LOCALE = "Locale";
    public static final String ATTRIBUTE_OS_VERSION = "OSVersion";
    /**
     * The key's value carries a prefix that the constant name leaves out, so use the constant
     * rather than retyping it.
     */
    public static final String ATTRIBUTE_DEVICE_IDENTIFIER = "RichieDeviceIdentifier";

    public static final String ATTRIBUTE_USER_IS_SIGNED_IN = "UserIsSignedIn";

    /**
     * Purchase detail keys: gross price, currency and product identification.
     */
    public static final String ATTRIBUTE_PRICE_GROSS = "PriceGross";
    public static final String ATTRIBUTE_CURRENCY = "Currency";
    public static final String ATTRIBUTE_BUNDLE_ID = "BundleID";
    public static final String ATTRIBUTE_PRODUCT_TAG = "ProductTag";
    public static final String ATTRIBUTE_APP_SET_IDENTIFIER = "AppSetIdentifier";
    public static final String ATTRIBUTE_APP_INSTALL_IDENTIFIER = "AppInstallIdentifier";

    public static final String ATTRIBUTE_RECEIPT = "Receipt";

    /**
     * The only KEY_ constant; its value is separate from the PageViewDuration key above.
     */
    public static final String KEY_DURATION = "Duration";

    // Publisher attributes
    public static final String ATTRIBUTE_PUBLISHER_EXTERNAL_USER_PRODUCT_IDENTIFIERS = "PublisherExternalUserProductIdentifiers";
    /**
     * A separate key from the one above, differing only by the String suffix.
     */
    public static final String ATTRIBUTE_PUBLISHER_EXTERNAL_USER_PRODUCT_IDENTIFIERS_STRING = "PublisherExternalUserProductIdentifiersString";
    public static final String ATTRIBUTE_PUBLISHER_EXTERNAL_USER_ADDRESS_CITY = "PublisherExternalUserAddressCity";
    public static final String ATTRIBUTE_ORIGINAL_PURCHASE_DATE = "OriginalPurchaseDate";

    public static final String ATTRIBUTE_FIREBASE_INSTANCE_ID = "FirebaseInstanceId";

    /**
     * Each value drops the Analytics part of its constant name, e.g. ANALYTICS_EVENT_ID gives
     * 'EventId'.
     */
    public static final String ATTRIBUTE_ANALYTICS_EVENT_ID = "EventId";
    public static final String ATTRIBUTE_ANALYTICS_SCREEN_ID = "ScreenId";
    public static final String ATTRIBUTE_ANALYTICS_SESSION_ID = "SessionId";

    public static final String ATTRIBUTE_USER_TOKEN = "UserToken";
    public static final String ATTRIBUTE_ACCESS_LEVEL = "AccessLevel";
    public static final String ATTRIBUTE_REACHABILITY_TYPE = "ReachabilityType";
    /**
     * These two count keys sit beside a separate PaymeterConsumed key, so the three are distinct
     * keys.
     */
    public static final String ATTRIBUTE_PAYMETER_COSUMED_COUNT = "PaymeterConsumedCount";
    public static final String ATTRIBUTE_PAYMETER_REMAINING_COUNT = "PaymeterRemainingCount";
    public static final String ATTRIBUTE_PAYMETER_CONSUMED = "PaymeterConsumed";
    public static final String ATTRIBUTE_PAYMETER_OVERLAY = "PaymeterOverlay";
    /**
     * The value has no Paymeter prefix even though the constant name does.
     */
    public static final String ATTRIBUTE_PAYMETER_FREE_ARTICLES_FOR_PERIOD = "FreeArticlesForPeriod";
    public static final String ATTRIBUTE_ALL_ACCESS_SOURCE = "AllAccessEntitlementSource";

    // Push notification related
    public static final String ATTRIBUTE_PUSH_NOTIFICATION_PAYLOAD = "push_notification";

    public static final String ATTRIBUTE_PRODUCT_CATEGORY = "ProductCategory";
    public static final String ATTRIBUTE_PURCHASE_TOKEN = "PurchaseToken";
    /**
     * Privacy keys; the two TC string keys differ only by their IAB and US prefixes.
     */
    public static final String ATTRIBUTE_CCPA_OPT_OUT = "CCPAOptOut";
    public static final String ATTRIBUTE_IAB_TC_STRING = "IABTCString";
    public static final String ATTRIBUTE_US_TC_STRING = "USTCString";
    public static final String ATTRIBUTE_PRIVACY_POLICY_CONSENT = "PrivacyPolicyConsentString";
    public static final String ATTRIBUTE_ORDER_IDENTIFIER = "OrderIdentifier";
    /**
     * Cache size and purchase type keys are CamelCase like most of their neighbours.
     */
    public static final String ATTRIBUTE_OFFLINE_CONTENT_CACHE_SIZE = "OfflineContentCacheSize";
    public static final String ATTRIBUTE_PURCHASE_TYPE = "PurchaseType";

    /**
     * Snake case like the push payload key, unlike the CamelCase keys around it.
     */
    public static final String ATTRIBUTE_PREVIOUS_ANALYTICS_DATA = "previous_analytics_data";
}
