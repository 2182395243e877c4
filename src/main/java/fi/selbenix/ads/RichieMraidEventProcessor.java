/*
 * Routes messages posted by ad web content to native handlers. handleEventMessage parses the
 * message as JSON, adds the ad identifier, takes out the optional payload object and switches on
 * the event name to one private handler. Handlers reach the host through four collaborators (app
 * events, toast presenter, callback handler, URL interceptor) that are set after construction.
 * Analytics go through an AnalyticsMraidEventProcessor that exists only when a logger was given.
 * Request-style events answer by handing a richie.sdk.executeCallback JavaScript string that
 * carries the request identifier to the callback handler, and persisted parameters are read from
 * and written to the KeyValueStore passed to the constructor.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collaborators can be set or replaced at any time through the setters. The toast, swiping,
 * sign-in, native-request and get-parameter paths check their collaborator for null and do nothing
 * when it is unset.
 */
@SuppressWarnings("WeakerAccess")
class RichieMraidEventProcessor {
    // The MRAID events that we currently handle.
    private static final String RICHIE_SET_GLOBAL_PERSISTED_PARAMETER_EVENT = "richie.setGlobalPersistedParameter";
    private static final String RICHIE_GET_GLOBAL_PERSISTED_PARAMETER_EVENT = "richie.getGlobalPersistedParameter";
    private static final String MRAID_PLAY_VIDEO_EVENT = "mraid.playVideo";
    private static final String MRAID_OPEN_EVENT = "mraid.open";
    private static final String RICHIE_OPEN_SIGN_IN_EVENT = "richie.openSignIn";
    /**
     * Besides being matched as an event name, this is the default notification type that
     * handleAnalyticsEvent writes when the message brings none.
     */
    static final String RICHIE_ANALYTICS_EVENT = "richie.analyticsevent";
    private static final String RICHIE_ENABLE_SWIPING_EVENT = "richie.enableSwipingInContainer";
    private static final String RICHIE_DISABLE_SWIPING_EVENT = "richie.disableSwipingInContainer";
    private static final String RICHIE_SHOW_TOAST_EVENT = "richie.showToast";
    private static final String RICHIE_SUBMIT_FORM_EVENT = "richie.submitForm";
    private static final String RICHIE_CLOSE_EVENT = "richie.close";
    private static final String RICHIE_NATIVE_REQUEST = "richie.nativeRequest";
    /**
     * No incoming event has this name; it is only written as the notificationType of open-URL
     * analytics events.
     */
    static final String RICHIE_OPEN_URL = "fi.selbenix.openUrlNotification";
    private static final String RICHIE_SET_CONSENT = "richie.setConsent";

    /**
     * Written as the notificationType of form-submission analytics events.
     */
    static final String SUBMIT_FORM_EVENT_KEY = "form";

    // Some keys used for passing arguments/data between functions and/or MRAID events.
    private static final String DATA_KEY = "data";
    static final String PAYLOAD_KEY = "payload";
    static final String NOTIFICATION_TYPE_KEY = "notificationType";
    static final String TARGET_KEY = "target";
    static final String DURATION_KEY = "duration";
    static final String URL_KEY = "url";
    static final String IMPRESSION_KEY = "impression";

    private AppEvents mAppEvents;
    private ToastPresenter mToastPresenter;
    private CallbackHandler mCallbackHandler;
    private UrlInterceptor mUrlInterceptor;
    /**
     * Null when no logger was passed, in which case sendEventToAnalytics and postNativePageChange
     * drop every event.
     */
    private final AnalyticsMraidEventProcessor mAnalyticsMraidEventProcessor;
    private final KeyValueStore mGlobalParametersStore;
    private final MraidNativeRequest mMraidNativeRequest;

    public RichieMraidEventProcessor(IAnalyticsLogger analyticsLogger,
                                     KeyValueStore globalParametersStore,
                                     final MraidNativeRequest mraidNativeRequest) {
        if (analyticsLogger != null) {
            mAnalyticsMraidEventProcessor = new AnalyticsMraidEventProcessor(analyticsLogger);
        } else {
            mAnalyticsMraidEventProcessor = null;
        }
        mGlobalParametersStore = globalParametersStore;
        mMraidNativeRequest = mraidNativeRequest;
    }

    /**
     * The callback argument is only logged. Text that is not valid JSON, or a payload value that
     * is not an object, is logged and stops handling before dispatch. Event names that no case
     * matches are ignored.
     */
    public void handleEventMessage(String urlScheme, String message, String callback, String adId, Context context) {
        Log.debug("Base: " + urlScheme);
        Log.debug("Parameters: " + message);
        Log.debug("Callback: " + callback);

        JSONObject jsonObject;
        JSONObject payloadJsonObject = null;
        try {
            jsonObject = new JSONObject(message);
            if (adId != null) {
                // The identifier is added before dispatch, so every analytics event built from
                // this object carries the ad it came from.
                jsonObject.put("adIdentifier", adId);
            }
            if (jsonObject.has(PAYLOAD_KEY)) {
                payloadJsonObject = jsonObject.getJSONObject(PAYLOAD_KEY);
            }
        } catch (Exception exception) {
            Log.error(exception.toString());
            return;
        }

        switch (urlScheme) {
            case RICHIE_ANALYTICS_EVENT: {
                handleAnalyticsEvent(jsonObject);
                break;
            }

            case RICHIE_ENABLE_SWIPING_EVENT: {
                handleEnableSwipingInContainer(true);
                break;
            }

            case RICHIE_DISABLE_SWIPING_EVENT: {
                handleEnableSwipingInContainer(false);
                break;
            }

            case RICHIE_OPEN_SIGN_IN_EVENT: {
                handleSignIn();
                break;
            }

            case RICHIE_SUBMIT_FORM_EVENT: {
                handleSubmitForm(jsonObject);
                break;
            }

            case RICHIE_NATIVE_REQUEST: {
                handleNativeRequest(jsonObject, payloadJsonObject);
                break;
            }

            case MRAID_PLAY_VIDEO_EVENT: {
                handlePlayVideo(context, jsonObject, payloadJsonObject);
                break;
            }

            case MRAID_OPEN_EVENT: {
                handleOpenUrl(context, jsonObject, payloadJsonObject);
                break;
            }

            case RICHIE_SHOW_TOAST_EVENT: {
                handleToast(payloadJsonObject);
                break;
            }

            case RICHIE_SET_GLOBAL_PERSISTED_PARAMETER_EVENT: {
                handleSetGlobalPersistedParameter(payloadJsonObject);
                break;
            }

            case RICHIE_GET_GLOBAL_PERSISTED_PARAMETER_EVENT: {
                handleGetGlobalPersistedParameter(jsonObject, payloadJsonObject);
                break;
            }

            case RICHIE_CLOSE_EVENT: {
                handleClose();
                break;
            }

            case RICHIE_SET_CONSENT: {
                // The consent payload is forwarded as its JSON text. With no payload, nothing is
                // sent.
                if (payloadJsonObject != null) {
                    handleSetContent(payloadJsonObject.toString());
                }
                break;
            }

        }
    }

    private void handleToast(@Nullable JSONObject payloadJsonObject) {
        try {
            // A missing payload or a missing text key throws, and the exception is caught and
            // logged below. Empty text shows no toast.
            String text = payloadJsonObject.getString("text");
            if (!TextUtils.isEmpty(text) && mToastPresenter != null) {
                mToastPresenter.showToast(text);
            }
        } catch (Exception exception) {
            Log.error(exception);
        }
    }

    private void handleSetContent(String payload) {
        mAppEvents.onSetConsent(payload);
    }

    private void handleClose() {
        mAppEvents.onClose();
    }

    private void handleOpenUrl(Context context,
                               @Nullable JSONObject jsonObject,
                               @Nullable JSONObject payloadJsonObject) {
        try {
            // The URL stays empty only when there is no payload, and in that case nothing is
            // opened or logged.
            String url = "";
            String target = null;
            if (payloadJsonObject != null) {
                url = payloadJsonObject.getString("url");
                if (payloadJsonObject.has(TARGET_KEY)) {
                    target = payloadJsonObject.getString(TARGET_KEY);
                }

                // For target "browser", don't intercept, always send to system default browser.
                if (mUrlInterceptor != null && !"browser".equals(target)) {
                    // When the interceptor returns true it takes over the URL, so no analytics
                    // event is sent and the system open is skipped.
                    if (mUrlInterceptor.shouldSkipOpeningUrl(url)) {
                        return;
                    }
                }
            }
            // The notification type is written even without a payload, but the event is only sent
            // inside the check below.
            jsonObject.put(NOTIFICATION_TYPE_KEY, RICHIE_OPEN_URL);
            if (payloadJsonObject != null) {
                jsonObject.put(URL_KEY, url);
                // Analytics are sent before the URL is opened, so an exception thrown while
                // opening still leaves the event recorded.
                sendEventToAnalytics(jsonObject);
                MraidSystemEvents.openUrl(url, target, context);
            }
        } catch (Exception exception) {
            Log.error(exception.toString());
        }
    }

    private void handlePlayVideo(Context context,
                                 @NonNull JSONObject jsonObject,
                                 @Nullable JSONObject payloadJsonObject) {
        try {
            // The analytics event is sent even without a payload. The video reference itself is
            // read from the payload's data key.
            jsonObject.put(NOTIFICATION_TYPE_KEY, "playvideo");
            sendEventToAnalytics(jsonObject);

            if (payloadJsonObject != null) {
                MraidSystemEvents.playVideo(payloadJsonObject.getString(DATA_KEY), context);
            }
        } catch (Exception exception) {
            Log.error(exception.toString());
        }
    }

    private void handleEnableSwipingInContainer(boolean enable) {
        if (mAppEvents != null) {
            mAppEvents.setSwipingEnabled(enable);
        }
    }

    private void handleNativeRequest(@NonNull JSONObject jsonObject,
                                     @Nullable JSONObject payloadJsonObject) {
        // If either is missing, the web content never receives a reply for this request.
        if (payloadJsonObject == null || mCallbackHandler == null) {
            return;
        }

        int requestId;
        try {
            // The request identifier lives at the top level of the message, not inside the
            // payload.
            requestId = jsonObject.getInt("requestIdentifier");
        } catch (JSONException e) {
            Log.error(e);
            return;
        }

        // The result is inserted verbatim into the script. For example, request 7 with result
        // {"a":1} yields richie.sdk.executeCallback(7, {"a":1}). The lambda reads mCallbackHandler
        // when it runs, so a handler replaced in the meantime receives the reply.
        mMraidNativeRequest.handleNativeRequest(payloadJsonObject, result -> {
            String callbackString = "richie.sdk.executeCallback(" + requestId + ", " + result + ")";
            mCallbackHandler.onCallback(callbackString);
        });
    }

    private void handleSubmitForm(@NonNull JSONObject jsonObject) {
        try {
            // Form submission only produces an analytics event and triggers no other native
            // action.
            jsonObject.put(NOTIFICATION_TYPE_KEY, SUBMIT_FORM_EVENT_KEY);
            sendEventToAnalytics(jsonObject);
        } catch (Exception exception) {
            Log.warn(exception.toString());
        }
    }

    private void handleAnalyticsEvent(@NonNull JSONObject jsonObject) {
        try {

            // A notification type supplied by the web content is kept; the generic type is only a
            // fallback.
            if (!jsonObject.has(NOTIFICATION_TYPE_KEY)) {
                jsonObject.put(NOTIFICATION_TYPE_KEY, RICHIE_ANALYTICS_EVENT);
            }
            sendEventToAnalytics(jsonObject);
        } catch (Exception exception) {
            Log.warn(exception.toString());
        }
    }

    private void handleGetGlobalPersistedParameter(@NonNull JSONObject jsonObject,
                                                   @Nullable JSONObject payloadJsonObject) {
        if (payloadJsonObject == null || mCallbackHandler == null) {
            return;
        }

        String key;
        int requestId;
        try {
            key = payloadJsonObject.getString("key");
            requestId = jsonObject.getInt("requestIdentifier");
        } catch (JSONException e) {
            Log.error(e);
            return;
        }

        String result;
        // A null from the store is sent as JSON null, not as the string "null".
        String value = mGlobalParametersStore.get(key);
        try {
            JSONObject resultObject = new JSONObject();
            resultObject.put("value", value != null ? value : JSONObject.NULL);
            // quote wraps the object text in a JavaScript string literal, so the callback receives
            // a string and not an object. For example, value x for request 3 gives
            // richie.sdk.executeCallback(3, "{\"value\":\"x\"}").
            result = JSONObject.quote(resultObject.toString());
        } catch (JSONException e) {
            Log.error(e);
            return;
        }

        String callbackString = "richie.sdk.executeCallback(" + requestId + ", " + result + ")";
        mCallbackHandler.onCallback(callbackString);
    }

    private void handleSetGlobalPersistedParameter(@Nullable JSONObject payloadJsonObject) {
        if (payloadJsonObject == null) {
            return;
        }

        try {
            String key = payloadJsonObject.getString("key");
            String value = null;
            // isNull is true both for an explicit JSON null and for a missing value key, and both
            // cases store null for the key.
            if (!payloadJsonObject.isNull("value")) {
                value = payloadJsonObject.getString("value");
                if (payloadJsonObject.has("max-age")) {
                    // max-age is passed on as a double; its unit and its meaning are decided by
                    // the store.
                    double maxAge = payloadJsonObject.getDouble("max-age");
                    mGlobalParametersStore.set(key, value, maxAge);
                } else {
                    mGlobalParametersStore.set(key, value);
                }
            } else {
                mGlobalParametersStore.set(key, null);
            }
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    private void handleSignIn() {
        if (mAppEvents != null) {
            mAppEvents.openSignIn();
        }
    }

    /**
     * Used by every analytics path in this class; it is a no-op when no logger was supplied.
     */
    private void sendEventToAnalytics(JSONObject jsonObject) {
        if (mAnalyticsMraidEventProcessor == null) {
            return;
        }
        mAnalyticsMraidEventProcessor.processAnalyticsEvent(jsonObject);
    }

    // Accessors
    public void setAppEvents(AppEvents appEvents) {
        mAppEvents = appEvents;
    }

    public void setToastPresenter(ToastPresenter toastPresenter) {
        mToastPresenter = toastPresenter;
    }

    public void setCallbackHandler(CallbackHandler callbackHandler) {
        mCallbackHandler = callbackHandler;
    }

    public void setUrlInterceptor(UrlInterceptor urlInterceptor) {
        mUrlInterceptor = urlInterceptor;
    }

    /**
     * Reports page changes made on the native side, as opposed to events sent by web content. It
     * is dropped when there is no logger.
     */
    public void postNativePageChange(int currentPage, String url) {
        if (mAnalyticsMraidEventProcessor != null) {
            mAnalyticsMraidEventProcessor.processNativePageChangeEvent(currentPage, url);
        }
    }

    public void postMraidOpenUrl(String targetUrl, String adIdentifier, Context context) {
        String mraidCommand = MRAID_OPEN_EVENT;
        // A synthetic mraid.open message is built so that opens started natively go through the
        // same interception, analytics and system-open path as those from web content. The
        // callback is empty because this path sends no reply.
        String message = "{\"payload\":{\"url\":\"" + targetUrl + "\"}}";
        String callback = "";
        handleEventMessage(mraidCommand, message, callback, adIdentifier, context);
    }

    /**
     * Host actions that web content can trigger. Only the swiping and sign-in calls are guarded
     * against an unset implementation.
     */
    public interface AppEvents {

        void onClose();

        void openSignIn();

        void setSwipingEnabled(boolean enable);

        void onSetConsent(@NonNull String payload);
    }

    /**
     * Receives JavaScript to run in the ad's web content as the reply to a request event.
     */
    public interface CallbackHandler {

        void onCallback(String callbackJavascript);
    }

    /**
     * Returning true means the host handles the URL itself and the processor does not open it.
     * Links whose target is browser bypass this check.
     */
    public interface UrlInterceptor {

        boolean shouldSkipOpeningUrl(String url);
    }

    /**
     * Shows each non-empty toast text from web content as a long-duration Android toast in the
     * given context.
     */
    public static class ToastPresenter {

        private final Context context;

        public ToastPresenter(Context context) {
            this.context = context;
        }

        public void showToast(String msg) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }
}
