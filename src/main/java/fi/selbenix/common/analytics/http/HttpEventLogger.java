/*
 * Turns in-app analytics events into HTTP requests described by an HttpAnalyticsConfiguration.
 * onEvent adds app, device, time, consent, global and external attributes to the event, then, for
 * each HTTP event configured under that event name, checks required consent. It builds a template
 * context from the attributes, dropping those whose consent is not granted, and renders the URL,
 * headers and body. The resulting URLDownload is queued. Requests with a response store key are
 * delayed and superseded by newer ones for the same key, and their successful responses are
 * written to shared state storage. Attribute state lives in fields read on every event, and values
 * gathered by onCreate stay at their defaults until it runs.
 */
package fi.selbenix.common.analytics.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.R;
import fi.selbenix.common.analytics.AnalyticsUtils;
import fi.selbenix.common.analytics.AppInstallIdentifier;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.common.extensions.StringKt;
import fi.selbenix.common.interfaces.AnalyticsContextProvider;
import fi.selbenix.common.interfaces.AnalyticsContextUpdater;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.common.sharedstate.SharedStateStorage;
import fi.selbenix.common.urldownload.ContentType;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadExtensionsKt;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.MapExtensionsKt;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpEventLogger implements LibraryEventLogger, AnalyticsContextProvider, AnalyticsContextUpdater {

    /**
     * Null until the first addExternalAttributes call; its entries are copied onto every event by
     * injectExternalAttributes.
     */
    private Map<String, Object> mExternalAttributes;
    /**
     * Replaced as a whole by setGlobalAttributes; each key becomes an event attribute.
     */
    private JSONObject mGlobalAttributes;
    /**
     * These defaults are reported until onCreate reads the package info.
     */
    private String mAppName = "unknown";
    private String mVersionNumber = "unknown";
    private String mApplicationId = "unknown";
    private String mDeviceType = "Android";
    private String mFirebaseInstanceId;
    /**
     * Set by onCreate; while null, no Orientation attribute is added.
     */
    private Display mDisplay;
    private boolean mIsSignedIn;

    /**
     * Three renderings of the same instant; the constructor pins the first two to UTC, while the
     * third keeps the default time zone and so reports local time with an offset.
     */
    private final SimpleDateFormat mTimestampFormatDefault = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.US);
    private final SimpleDateFormat mTimestampFormatRFC3339UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private final SimpleDateFormat mTimestampFormatRFC3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);

    private final HttpAnalyticsConfiguration mAnalyticsConfiguration;
    private final String mAppSetIdentifier;
    private final IUrlDownloadQueue mDownloadQueue;
    private final String mUserAgent;
    private final PrivacyPolicyConsentProvider mPrivacyPolicyConsentProvider;
    /**
     * Pending requests keyed by response store key, so a newer request can cancel the one still
     * waiting to be sent.
     */
    private final HashMap<String, URLDownload> mDebouncedStoreDownloads = new HashMap<String, URLDownload>();
    /**
     * Bound to the main looper, so delayed sends are queued from the main thread.
     */
    private final Handler mDebounceHandler = new Handler(Looper.getMainLooper());
    private final AppInstallIdentifier mAppInstallIdentifier;
    private final SharedStateStorage mSharedStateStorage;

    public HttpEventLogger(HttpAnalyticsConfiguration analyticsConfiguration,
                           String appSetIdentifier,
                           IUrlDownloadQueue downloadQueue,
                           String userAgent,
                           PrivacyPolicyConsentProvider privacyPolicyConsentProvider,
                           String firebaseInstanceId,
                           AppInstallIdentifier appInstallIdentifier,
                           SharedStateStorage sharedStateStorage) {
        mAnalyticsConfiguration = analyticsConfiguration;
        mAppSetIdentifier = appSetIdentifier;
        mDownloadQueue = downloadQueue;
        mUserAgent = userAgent;
        mPrivacyPolicyConsentProvider = privacyPolicyConsentProvider;
        mFirebaseInstanceId = firebaseInstanceId;
        mAppInstallIdentifier = appInstallIdentifier;
        mSharedStateStorage = sharedStateStorage;

        mTimestampFormatDefault.setTimeZone(TimeZone.getTimeZone("UTC"));
        mTimestampFormatRFC3339UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Builds the names of change events, e.g. key "tier" gives "Context Analytics Attribute
     * Change: tier"; these go through onEvent and only send if the configuration has an entry for
     * that exact name.
     */
    private static String eventForContextAttributeChange(String attribute) {
        return "Context Analytics Attribute Change: " + attribute;
    }

    private static String eventForGlobalAttributeChange(String attribute) {
        return "Global Analytics Attribute Change: " + attribute;
    }

    /**
     * Returns null when the event has no attributes map. The copy is filtered by consent before
     * the EventId and bound parameters are added, so neither of those is removed by the filter.
     */
    private HashMap<String, Object> createEventContext(Event event) {
        if (event.getAttributes() == null) {
            return null;
        }

        HashMap<String, Object> context = new HashMap<String, Object>();
        setEventContextFromAttributes(event, context);

        if (!context.containsKey("EventId")) {
            // A fresh random UUID per context, unless the event already carries an EventId.
            String eventId = UUID.randomUUID().toString();
            context.put("EventId", eventId);
        }

        injectBoundParameters(context);

        return context;
    }

    /**
     * Returns null, so nothing is queued, for a null or unparseable URL, a missing method, or a
     * method other than POST or GET.
     */
    private URLDownload createUrlDownload(HttpAnalyticsEvent event, String urlString, byte[] body, Map<String, String> headers) {
        if (urlString == null) {
            return null;
        }

        URL url = URLDownload.getUrlFromString(urlString);
        if (url == null) {
            return null;
        }

        URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);

        final String responseStoreKey = event.getResponseStoreKey();
        // With a store key, each successful response overwrites the stored bytes for that key; a
        // failure leaves the previous value in place.
        if (responseStoreKey != null) {
            download.setListener(new URLDownload.Listener() {
                @Override
                public void onCompletion(URLDownload download, boolean success, Exception error) {
                    if (!success) {
                        return;
                    }

                    mSharedStateStorage.set(responseStoreKey, download.getDownloadedBytes());
                }
            });
        } else {
            download.setListener(new URLDownload.Listener() { });
        }

        for (String key : headers.keySet()) {
            String value = headers.get(key);
            download.setRequestHeader(key, value);
        }

        // A content-type header supplied by configuration, matched in any letter case, takes
        // precedence; otherwise JSON and FORM modes set their own type and TEXT sets none.
        String cType = MapExtensionsKt.getCaseInsensitive(headers, "content-type");
        if (cType == null) {
            if (event.getOutputMode() == HttpAnalyticsEvent.OutputMode.JSON) {
                URLDownloadExtensionsKt.setContentType(download, ContentType.JSON);

            } else if (event.getOutputMode() == HttpAnalyticsEvent.OutputMode.FORM) {
                URLDownloadExtensionsKt.setContentType(download, ContentType.FORM);
            }
        }

        download.setBytesToUpload(body);

        // No retries, so a failed send is simply dropped.
        download.setMaxRetryCount(0);

        String method = event.getMethod();
        if (method == null) {
            return null;
        }

        URLDownload.RequestMethod requestMethod = getRequestMethod(method);
        if (requestMethod == null) {
            return null;
        }

        download.setRequestMethod(requestMethod);
        download.setRequestHeader("User-Agent", mUserAgent);

        return download;
    }

    /**
     * Matching is exact and case-sensitive, so "post" logs an error and yields null.
     */
    private static URLDownload.RequestMethod getRequestMethod(String method) {
        switch (method) {
            case "POST":
                return URLDownload.RequestMethod.POST;

            case "GET":
                return URLDownload.RequestMethod.GET;

            default:
                Log.error("Unexpected method: " + method);
                return null;
        }
    }

    /**
     * Each configured parameter may write into the context; this is skipped entirely when there is
     * no configuration, no consent object or no parameter list.
     */
    private void injectBoundParameters(HashMap<String, Object> context) {
        if (mAnalyticsConfiguration == null) {
            return;
        }

        PrivacyPolicyConsentInterface privacyPolicyConsent = mPrivacyPolicyConsentProvider.privacyPolicyConsent();
        if (privacyPolicyConsent == null) {
            return;
        }

        BoundParameter[] boundParameters = mAnalyticsConfiguration.getBoundParameters();
        if (boundParameters == null) {
            return;
        }

        for (BoundParameter param : boundParameters) {
            param.injectIntoContext(context, privacyPolicyConsent);
        }
    }

    /**
     * With no consent object, none of the three consent strings is set.
     */
    private void injectConsent(Event event) {
        PrivacyPolicyConsentInterface privacyPolicyConsent = mPrivacyPolicyConsentProvider.privacyPolicyConsent();
        if (privacyPolicyConsent == null) {
            return;
        }

        event.setAttribute("PrivacyPolicyConsentString", privacyPolicyConsent.getAnalyticsPrivacyPolicyConsentString());
        event.setAttribute("IABTCString", privacyPolicyConsent.getIabString());
        event.setAttribute("USTCString", privacyPolicyConsent.getUsString());
    }

    private void injectAppInfo(Event event) {
        event.setAttribute("AppName", mAppName);
        if (mAppInstallIdentifier != null) {
            event.setAttribute("AppInstallIdentifier", mAppInstallIdentifier.getId());
        }

        event.setAttribute("Version", mVersionNumber);
        event.setAttribute("BundleID", mApplicationId);
        // The locale comes from the first entry of the system configuration's locale list.
        LocaleListCompat locales = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
        event.setAttribute("Locale", locales.get(0).toString());
        event.setAttribute("Platform", "Android");
    }

    private void injectAppSetInfo(Event event) {
        if (mAppSetIdentifier != null) {
            event.setAttribute("AppSetIdentifier", mAppSetIdentifier);
        }
    }

    private void injectDeviceInfo(Event event) {
        event.setAttribute("Device", mDeviceType);

        String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        event.setAttribute("DeviceModel", deviceModel);
    }

    private void injectExternalAttributes(Event event) {
        if (mExternalAttributes == null) {
            return;
        }

        for (Map.Entry<String, Object> entry : mExternalAttributes.entrySet()) {
            event.setAttribute(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Only injectOrientation checks for a value the caller already set; every other step writes
     * its keys whether or not they are present.
     */
    private void injectExtraAttributes(Event event) {
        injectAppSetInfo(event);
        injectGlobalAttributes(event);
        injectOrientation(event);
        injectTimestamp(event);
        injectSystemInfo(event);
        injectSignedInStatus(event);
        injectExternalAttributes(event);
        injectAppInfo(event);
        injectDeviceInfo(event);
        injectConsent(event);
    }

    /**
     * Stops at the first JSONException, so the remaining keys are skipped for this event.
     */
    private void injectGlobalAttributes(Event event) {
        if (mGlobalAttributes == null) {
            return;
        }

        Iterator<String> iter = mGlobalAttributes.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value;
            try {
                value = mGlobalAttributes.get(key);
            } catch (JSONException e) {
                Log.error(e);
                return;
            }
            event.setAttribute(key, value);
        }
    }

    private void injectOrientation(Event event) {
        if (mDisplay == null) {
            return;
        }
        // A caller-supplied Orientation is kept; otherwise it is derived from the display
        // resolution.
        if (event.getAttributes() != null && event.getAttributes().containsKey("Orientation")) {
            // hey, someone already set the orientation!
        } else {
            Orientation orientation = AnalyticsUtils.getOrientationFromResolution(mDisplay);
            String orientationString = AnalyticsUtils.getAnalyticsOrientation(orientation);
            event.setAttribute("Orientation", orientationString);
        }
    }

    private void injectSignedInStatus(Event event) {
        event.setAttribute("UserIsSignedIn", mIsSignedIn);
    }

    private void injectSystemInfo(Event event) {
        event.setAttribute("OSVersion", Build.VERSION.RELEASE);
        event.setAttribute("IsAndroid", true);
        event.setAttribute("SDKVersion", 202412004);
        if (mFirebaseInstanceId != null) {
            event.setAttribute("FirebaseInstanceId", mFirebaseInstanceId);
        }
    }

    private void injectTimestamp(Event event) {
        Date now = new Date();
        // The same Date feeds all three formats, so the timestamps describe one instant.
        event.setAttribute("Timestamp", mTimestampFormatDefault.format(now));
        event.setAttribute("TimestampUTC", mTimestampFormatRFC3339UTC.format(now));
        event.setAttribute("TimestampLocalTZ", mTimestampFormatRFC3339.format(now));
    }

    /**
     * Builds the request for one configured HTTP event and either queues it at once or, when it
     * has a store key, through the debounce.
     */
    private void processAndSendHttpEvent(HttpAnalyticsEvent httpEvent, Event event) {
        if (mAnalyticsConfiguration == null) {
            return;
        }

        PrivacyPolicyConsentInterface privacyPolicyConsent = mPrivacyPolicyConsentProvider.privacyPolicyConsent();

        String required = httpEvent.getRequiredPrivacyPolicyConsentKey();
        // The second clause is reached only when consent is non-null, since the first clause
        // already covers the null case. An HTTP event without a required key is sent whatever the
        // consent state.
        if ((required != null && privacyPolicyConsent == null) ||
                (required != null && !privacyPolicyConsent.hasPrivacyConsentForKey(required))) {
            return;
        }

        HashMap<String, Object> context = createEventContext(event);
        byte[] body = HttpEventBodyRenderer.renderEventBody(httpEvent, context);
        HashMap<String, String> headers = new HashMap<String, String>();

        if (httpEvent.getHeaders() != null && httpEvent.getHeaders().size() > 0) {
            for (String key : httpEvent.getHeaders().keySet()) {
                String value = httpEvent.getHeaders().get(key);
                String renderedValue = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(value, context, false);
                // Headers whose template renders to null are left out of the request.
                if (renderedValue != null) {
                    headers.put(key, renderedValue);
                }
            }
        }

        String template = httpEvent.getUrl();
        String urlString = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(template, context, false);
        // Encoding runs after rendering, so substituted context values are encoded along with the
        // template text.
        urlString = StringKt.encodeUrlQueryAllowed(urlString);
        final URLDownload download = createUrlDownload(httpEvent, urlString, body, headers);
        if (download == null) {
            return;
        }

        String responseStoreKey = httpEvent.getResponseStoreKey();
        if (responseStoreKey != null) {
            // debounce: a newer request for the same store key cancels the pending one
            URLDownload existingDownload = mDebouncedStoreDownloads.get(responseStoreKey);
            if (existingDownload != null) {
                existingDownload.cancel();
            }
            // Example: two requests for key K scheduled 200 ms apart; the first is canceled, and
            // only the second is queued, about 500 ms after it was scheduled.
            mDebouncedStoreDownloads.put(responseStoreKey, download);

            mDebounceHandler.postDelayed(() -> {
                // The superseded request's runnable still fires, so it must check for cancellation
                // before queuing.
                if (download.isCanceled()) {
                    return;
                }
                mDownloadQueue.queueDownload(download);
            }, 500);

        } else {
            mDownloadQueue.queueDownload(download);
        }
    }

    /**
     * For each configured consent key that is not granted, removes the attributes mapped to that
     * key; with no consent object nothing is removed.
     */
    private void removeAttributesWithoutConsent(HashMap<String, Object> attributes) {
        if (mAnalyticsConfiguration == null) {
            return;
        }

        PrivacyPolicyConsentInterface privacyPolicyConsent = mPrivacyPolicyConsentProvider.privacyPolicyConsent();
        if (privacyPolicyConsent == null) {
            return;
        }

        List<String> consentKeys = mAnalyticsConfiguration.getConsentKeys();
        for (String consentKey : consentKeys) {
            if (privacyPolicyConsent.hasPrivacyConsentForKey(consentKey)) {
                continue;
            }

            List<String> attributesForKey = mAnalyticsConfiguration.attributesForConsentKey(consentKey);
            for (String attributeKey : attributesForKey) {
                attributes.remove(attributeKey);
            }
        }
    }

    /**
     * Copies every attribute, then removes those whose consent is missing, so the event's own map
     * is left intact.
     */
    private void setEventContextFromAttributes(Event event, HashMap<String, Object> context) {
        Map<String, Object> attributes = event.getAttributes();
        if (attributes == null) {
            return;
        }

        context.putAll(attributes);

        removeAttributesWithoutConsent(context);
    }

    @Override
    public void addExternalAttributes(Map<String, Object> attributes) {
        Set<String> changedKeys;
        if (mExternalAttributes == null) {
            changedKeys = null;
            mExternalAttributes = new HashMap<>(attributes);
        } else {
            changedKeys = new HashSet<>();
            for (String key : mExternalAttributes.keySet()) {
                Object value = attributes.get(key);
                Object oldValue = mExternalAttributes.get(key);
                if (value != null) {
                    if (!value.equals(oldValue)) {
                        changedKeys.add(key);
                    }
                } else {
                    changedKeys.add(key);
                }
            }
            mExternalAttributes.putAll(attributes);
        }

        for (String key : attributes.keySet()) {
            if (changedKeys != null && changedKeys.contains(key)) {
                continue;
            }
            onEvent(Event.create(eventForContextAttributeChange(key)));
        }

        if (changedKeys != null) {
            for (String key : changedKeys) {
                onEvent(Event.create(eventForContextAttributeChange(key)));
            }
        }
    }

    @Override
    public Map<String, Object> analyticsContext() {
        Event event = Event.create("");
        injectExtraAttributes(event);

        HashMap<String, Object> context = new HashMap<>();
        Map<String, Object> attributes = event.getAttributes();
        if (attributes == null) {
            return context;
        }
        context.putAll(attributes);

        removeAttributesWithoutConsent(context);
        injectBoundParameters(context);

        return context;
    }

    @Override
    public void endSession() {
        Event event = Event.create("Did end session");
        onEvent(event);
    }

    public JSONObject getGlobalAttributes() {
        return mGlobalAttributes;
    }

    @SuppressLint("HardwareIds")
    @Override
    public void onCreate(Context context) {
        mDisplay = AndroidVersionUtils.display(context);

        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                String packageName = context.getPackageName();
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                mVersionNumber = packageInfo.versionName;

                String nameOfPackage = context.getApplicationInfo().packageName;
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(nameOfPackage, 0);
                if (applicationInfo != null) {
                    mAppName = packageManager.getApplicationLabel(applicationInfo).toString();
                }
            }
            mApplicationId = context.getPackageName();
        } catch (PackageManager.NameNotFoundException e) {
            Log.error("unable to get app info for analytics");
        }
        mDeviceType = context.getString(R.string.richie_http_event_device_type);
    }

    @Override
    public void onEvent(Event event) {
        if (mAnalyticsConfiguration == null || mAnalyticsConfiguration.getEvents() == null) {
            return;
        }

        Log.verbose("Logging event: " + event.getName());

        injectExtraAttributes(event);

        if (!mAnalyticsConfiguration.getEvents().containsKey(event.getName())) {
            return;
        }

        HttpAnalyticsEvent[] httpAnalyticsEvents = mAnalyticsConfiguration.getEvents().get(event.getName());
        if (httpAnalyticsEvents == null) {
            return;
        }

        for (HttpAnalyticsEvent httpAnalyticsEvent : httpAnalyticsEvents) {
            processAndSendHttpEvent(httpAnalyticsEvent, event);
        }
    }

    @Override
    public void removeExternalAttribute(String key) {
        if (mExternalAttributes != null) {
            mExternalAttributes.remove(key);
        }
    }

    @Override
    public void resumeSession() {
        Event event = Event.create("Did resume session");
        onEvent(event);
    }

    @Override
    public void setGlobalAttributes(JSONObject globalAttributes) {
        Set<String> changedKeys;
        if (mGlobalAttributes == null) {
            changedKeys = null;
        } else {
            changedKeys = new HashSet<>();
            Iterator<String> iter = mGlobalAttributes.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (globalAttributes == null) {
                    changedKeys.add(key);
                    continue;
                }
                try {
                    // opt returns null for an absent key, which counts as a change.
                    Object value = globalAttributes.opt(key);
                    Object oldValue = mGlobalAttributes.get(key);
                    if (value != null) {
                        if (!value.equals(oldValue)) {
                            changedKeys.add(key);
                        }
                    } else {
                        changedKeys.add(key);
                    }
                } catch (Exception e) {
                    Log.error(e);
                }
            }
        }

        // Assigned before any events fire, so change events carry the new globals.
        mGlobalAttributes = globalAttributes;

        if (globalAttributes != null) {
            Iterator<String> iter = globalAttributes.keys();
            while (iter.hasNext()) {
                String key = iter.next();

                if (changedKeys != null && changedKeys.contains(key)) {
                    continue;
                }
                onEvent(Event.create(eventForGlobalAttributeChange(key)));
            }
        }

        if (changedKeys != null) {
            for (String key : changedKeys) {
                onEvent(Event.create(HttpEventLogger.eventForGlobalAttributeChange(key)));
            }
        }
    }

    @Override
    public void setSignedIn(boolean signedIn) {
        mIsSignedIn = signedIn;
    }

    @Override
    public void startSession() {
        Event event = Event.create("Did start session");
        onEvent(event);
    }

    @Override
    public void update(Map<String, ?> map) {
        HashMap<String, Object> attributesToSet = new HashMap<>();
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if (value != null) {
                attributesToSet.put(key, value);
            } else {
                removeExternalAttribute(key);
            }
        }

        addExternalAttributes(attributesToSet);
    }

    /**
     * Queried each time it is needed; a null result means no consent information, which blocks
     * events that require a consent key.
     */
    public interface PrivacyPolicyConsentProvider {
        PrivacyPolicyConsentInterface privacyPolicyConsent();
    }
}
