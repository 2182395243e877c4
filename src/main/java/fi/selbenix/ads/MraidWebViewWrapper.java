/*
 * Hosts MRAID ad content in a WebViewWrapper and connects it both to a RichieMraidEventProcessor
 * and to an optional Listener supplied by the host. Each message from the page's JavaScript bridge
 * goes first to the event processor, tagged with the ad identifier, and is then echoed to the
 * listener. The processor calls back through the CallbackHandler, UrlInterceptor and AppEvents
 * methods here, which either evaluate JavaScript in the page or forward to the listener. When a
 * page finishes loading, the page is told adWasLoaded with a cached capability list. didAppear and
 * didDisappear track visibility, and an appearance that arrives before the page has loaded is
 * deferred. Callers set a URL before calling load, and dispose detaches the listener before
 * tearing down the view.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.ui.DoubleTapListener;
import fi.selbenix.common.webview.WebViewWrapper;
import fi.selbenix.common.webview.WebViewWrapperFactory;

public final class MraidWebViewWrapper implements RichieMraidEventProcessor.CallbackHandler, RichieMraidEventProcessor.UrlInterceptor, RichieMraidEventProcessor.AppEvents {
    private final Context mContext;
    @Nullable
    private final Ad mAd;
    /**
     * Built on the first page finish and kept for the lifetime of this instance, because nothing
     * here resets it.
     */
    private String mMraidDeviceCapabilities;
    private Listener mListener;
    private final WebViewWrapper mWebViewWrapper;
    @NonNull
    private final RichieMraidEventProcessor mEventProcessor;
    private String mUrl;
    /**
     * Set when didAppear arrives before the page has finished loading. onPageFinished replays it,
     * and didDisappear cancels it.
     */
    private boolean mPendingDidAppearEvent = false;
    /**
     * True from the moment adBecameVisible is sent until adWasDismissed is sent, which makes
     * repeated didAppear or didDisappear calls no-ops.
     */
    private boolean mVisible;
    /**
     * Cleared on every page start and on every file: page finish, and set once adWasLoaded has
     * been sent for the current load.
     */
    private boolean mWebViewLoaded;

    public void evaluateJavascript(String javascript) {
        mWebViewWrapper.evaluateJavascript(javascript);
    }

    public void evaluateJavascript(String javascript, ValueCallback<String> resultCallback) {
        mWebViewWrapper.evaluateJavascript(javascript, resultCallback);
    }

    /**
     * The processor's three handler roles are all pointed at this instance, so its callbacks and
     * URL checks route back here.
     */
    public MraidWebViewWrapper(Context context, @NonNull RichieMraidEventProcessor eventProcessor, @Nullable Ad ad, boolean isTransparent) {
        mContext = context;

        mEventProcessor = eventProcessor;
        eventProcessor.setCallbackHandler(this);
        eventProcessor.setUrlInterceptor(this);
        eventProcessor.setAppEvents(this);

        // With an ad, the parent of its local index path is passed to the factory as keepUrlParts.
        // Without an ad, null is passed.
        String keepUrlParts = ad != null ? ad.getLocalIndex().getParent() : null;

        mWebViewWrapper = WebViewWrapperFactory.INSTANCE.webViewWrapper(context, keepUrlParts, isTransparent);

        mAd = ad;
        // This must run after mWebViewWrapper is created, because it installs the bridge and the
        // client on that wrapper.
        configureWebView();
    }

    /**
     * Builds its own event processor with no ad, and the web view is not transparent.
     */
    public MraidWebViewWrapper(Context context, KeyValueStore keyValueStore, IUrlDownloadQueue urlDownloadQueue) {
        this(context, new RichieMraidEventProcessor(null, keyValueStore, new MraidNativeRequest(urlDownloadQueue)), null, false);
    }

    public MraidWebViewWrapper(Context context, KeyValueStore keyValueStore, IUrlDownloadQueue urlDownloadQueue, boolean isInterstitialAd) {
        // The interstitial flag is passed through as isTransparent.
        this(context, new RichieMraidEventProcessor(null, keyValueStore, new MraidNativeRequest(urlDownloadQueue)), null, isInterstitialAd);

        // Only this constructor gives the processor a toast presenter.
        mEventProcessor.setToastPresenter(new RichieMraidEventProcessor.ToastPresenter(context));
    }

    private void configureJavascriptInterface() {
        // The event processor handles each bridge message before the listener sees it.
        mWebViewWrapper.configureJavascriptInterface((command, parameters, callbackId) -> {
            mEventProcessor.handleEventMessage(command, parameters, callbackId, getAdIdentifier(), mContext);

            if (mListener != null) {
                mListener.onEventReceived(command, parameters);
            }
        });
    }

    private void configureWebView() {
        configureJavascriptInterface();
        configureWebViewClient();
    }

    private void configureWebViewClient() {
        // Most callbacks forward to the listener when one is set. When none is set, request
        // interception returns null and the file chooser returns false, which leaves both to the
        // WebView defaults.
        WebViewWrapper.WebViewClient webClient = new WebViewWrapper.WebViewClient() {
            @Override
            public void onProgressChanged(View view, int newProgress) {
                if (mListener != null) {
                    mListener.onProgressChanged((WebView)view, newProgress);
                }
            }

            @Override
            public void onConsoleMessage(View view, String message) {
                Log.debug(message);

                if (mListener != null) {
                    mListener.onConsoleMessage(message);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (mListener != null) {
                    return mListener.shouldInterceptRequest(view, request);
                }

                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(View view, String url) {
                // The listener can opt out of custom handling. Returning false here makes the
                // WebView load the URL itself.
                if (mListener != null && mListener.skipOverrideUrlLoading(view, url)) {
                    return false;
                }

                return MraidWebViewWrapper.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(View view, String url) {
                // Resetting the flag on page start makes the next finish announce adWasLoaded
                // again.
                mWebViewLoaded = false;
            }

            @Override
            public void onShowCustomView(WebView view, View customView, WebChromeClient.CustomViewCallback customViewCallback) {
                if (mListener != null) {
                    mListener.onShowCustomView(view, customView, customViewCallback);
                }
            }

            @Override
            public void onHideCustomView(WebView view) {
                if (mListener != null) {
                    mListener.onHideCustomView(view);
                }
            }

            @Override
            public void onPageFinished(View view, String url) {
                MraidWebViewWrapper.this.onPageFinished(url);
            }

            @Override
            public void onReceivedError(View view, int errorCode, String description, String failingUrl) {
                Log.error("Error code: " + errorCode + ", description: '" + description + "', failingUrl: " + failingUrl);

                if (mListener != null) {
                    mListener.onWebViewLoadFailed(errorCode, description, failingUrl);
                }
            }

            @Override
            public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                if (mListener != null) {
                    return mListener.onShowFileChooser(filePathCallback, fileChooserParams);
                }

                return false;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                if (mListener != null) {
                    mListener.onPageCommitVisible(view, url);
                }
            }
        };

        mWebViewWrapper.configureWebViewClients(webClient);
    }

    private void evaluateAdBecameVisible() {
        mWebViewWrapper.evaluateJavascript("richie.sdk.adBecameVisible()");
    }

    private void evaluateAdWasDismissed() {
        mWebViewWrapper.evaluateJavascript("richie.sdk.adWasDismissed()");
    }

    /**
     * Returns an empty string when there is no ad, so the processor always receives a non-null
     * identifier.
     */
    private String getAdIdentifier() {
        return mAd != null ? mAd.getIdentifier() : "";
    }

    /**
     * Builds a comma-separated list of quoted names that is spliced into a JavaScript array
     * literal. storePicture always comes first, so every later entry can begin with a comma. For
     * example, a device with telephony, a calendar insert handler and hardware acceleration gives
     * 'storePicture','sms','tel','calendar','inlineVideo'. A device with none of these gives just
     * 'storePicture'.
     */
    private String getMraidDeviceCapabilities() {
        if (mMraidDeviceCapabilities != null) {
            return mMraidDeviceCapabilities;
        }

        String capabilitiesArguments = "";

        if (mContext.getPackageManager() != null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            capabilitiesArguments += "'storePicture','sms','tel'";
        } else {
            capabilitiesArguments += "'storePicture'";
        }

        // The calendar capability is added only when Helpers.isIntentAvailable reports a handler
        // for an insert into the calendar events URI.
        Intent calendarIntent = new Intent(Intent.ACTION_INSERT);
        calendarIntent.setData(CalendarContract.Events.CONTENT_URI);

        if (Helpers.isIntentAvailable(mContext, calendarIntent)) {
            capabilitiesArguments += ",'calendar'";
        }

        // This is read once, on the first call, so later changes to hardware acceleration are not
        // reflected.
        if (mWebViewWrapper.getView().isHardwareAccelerated()) {
            capabilitiesArguments += ",'inlineVideo'";
        }

        mMraidDeviceCapabilities = capabilitiesArguments;
        return mMraidDeviceCapabilities;
    }

    private void onPageFinished(String url) {
        Log.debug(url);

        // file: URLs always re-announce adWasLoaded. Other URLs announce it only on the first
        // finish after a page start.
        boolean isAdLocal = url.startsWith("file:");

        if (isAdLocal) {
            mWebViewLoaded = false;
        }

        if (!mWebViewLoaded) {
            String capabilities = getMraidDeviceCapabilities();
            Log.debug("Capabilities: " + capabilities);
            // This must be set before the pending didAppear below runs. Otherwise didAppear would
            // only mark itself pending again.
            mWebViewLoaded = true;

            // A deferred appearance is replayed here, so adBecameVisible is evaluated before
            // adWasLoaded.
            if (mPendingDidAppearEvent) {
                didAppear();
            }

            mWebViewWrapper.evaluateJavascript("richie.sdk.adWasLoaded({supports:[" + capabilities + "]})");
        }

        // The listener is notified on every finish, including ones that do not re-announce
        // adWasLoaded.
        if (mListener != null) {
            mListener.onWebViewLoaded(isAdLocal);
        }
    }

    private static String parseRichieModalBrowserScheme(String url) {
        String scheme = "http";
        // TODO: Check if lower case needs to be used here - or other places as well
        String scheme_richie = "richie-modal-browser://";
        String scheme_richieHttps = "richie-modal-browser-https://";
        String scheme_richieHttp = "richie-modal-browser-http://";

        String removeScheme = null;

        if (url.startsWith(scheme_richieHttps)) {
            scheme = "https";
            removeScheme = scheme_richieHttps;
        } else if (url.startsWith(scheme_richieHttp)) {
            scheme = "http";
            removeScheme = scheme_richieHttp;
        } else if (url.startsWith(scheme_richie)) {
            scheme = "http";
            removeScheme = scheme_richie;
        }

        if (removeScheme != null) {
            String modifiedUrl = url.replace(removeScheme, "");
            return scheme + "://" + modifiedUrl;
        }

        return null;
    }

    /**
     * Returning true stops the WebView from navigating. The checks run in a fixed order: the
     * modal-browser scheme first, then mailto, tel or voicemail, and sms, each handed to a system
     * handler. Next comes listener interception. Finally http and https open externally, and
     * anything else, such as file: or about:, loads in place.
     */
    private boolean shouldOverrideUrlLoading(View view, String url) {
        String richieBrowserUrl = parseRichieModalBrowserScheme(url);

        if (richieBrowserUrl != null) {
            if (mListener != null) {
                mListener.onLinkClicked(richieBrowserUrl);
            }

            // Modal-browser links go through the event processor rather than MraidSystemEvents,
            // after the listener is told of the click.
            mEventProcessor.postMraidOpenUrl(richieBrowserUrl, getAdIdentifier(), mContext);
            return true;
        }

        if (url.startsWith("mailto:")) {
            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }

        if (url.startsWith("tel:") || url.startsWith("voicemail:")) {
            MraidSystemEvents.openPhoneDialer(url, view.getContext());
            return true;
        }

        if (url.startsWith("sms:")) {
            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }

        // The listener is asked only after the special schemes, so it never sees mailto, tel,
        // voicemail, sms or modal-browser URLs here.
        boolean urlIntercepted = mListener != null && mListener.contentInterceptedByClient(url);

        if (urlIntercepted) {
            return true;
        }

        boolean isUrl = url.startsWith("http:") || url.startsWith("https:");

        if (isUrl) {
            if (mListener != null) {
                mListener.onLinkClicked(url);
            }

            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }

        return false;
    }

    @Override
    public boolean shouldSkipOpeningUrl(String url) {
        return mListener != null && mListener.contentInterceptedByClient(url);
    }

    /**
     * If the page has not loaded yet, the event is deferred rather than dropped, and
     * onPageFinished delivers it.
     */
    public void didAppear() {
        if (mVisible) {
            return;
        }

        if (!mWebViewLoaded) {
            Log.debug("Web view hasn't been loaded yet.");
            mPendingDidAppearEvent = true;
            return;
        }

        evaluateAdBecameVisible();
        mPendingDidAppearEvent = false;
        mVisible = true;
    }

    public void didDisappear() {
        // This is cleared first, so an appearance that was never delivered is cancelled even when
        // the ad was never visible.
        mPendingDidAppearEvent = false;

        if (!mVisible) {
            return;
        }

        // During a reload the dismissal is skipped and mVisible stays true.
        if (!mWebViewLoaded) {
            Log.debug("Web view hasn't been loaded yet.");
            return;
        }

        evaluateAdWasDismissed();
        mVisible = false;
    }

    public void dispose() {
        // The listener is cleared before the view is disposed, so callbacks that arrive later are
        // dropped by the null checks.
        mListener = null;
        mWebViewWrapper.dispose();
    }

    public String getUrl() {
        return mUrl;
    }

    public WebView getWebView() {
        return mWebViewWrapper.getView();
    }

    public WebViewWrapper getWebViewWrapper() { return mWebViewWrapper; }

    /**
     * Requires setUrl first. Without a URL it only logs a warning.
     */
    public void load() {
        if (mUrl == null) {
            Log.warn("url is null");
            return;
        }

        mWebViewWrapper.loadUrl(mUrl);
    }

    @Override
    public void onCallback(String callback) {
        mWebViewWrapper.evaluateJavascript(callback);
    }

    @Override
    public void onClose() {
        if (mListener != null) {
            mListener.onClose();
        }
    }

    @Override
    public void onSetConsent(String json) {
        if (mListener != null) {
            mListener.onSetConsent(json);
        }
    }

    @Override
    public void openSignIn() {
        if (mListener != null) {
            mListener.onOpenSignIn();
        }
    }

    public void refresh() {
        mWebViewWrapper.refresh();
    }

    public void setDoubleTapListener(DoubleTapListener doubleTapListener) {
        mWebViewWrapper.setDoubleTapListener(doubleTapListener);
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void setSwipingEnabled(boolean enabled) {
        if (mListener != null) {
            mListener.onSetSwipingEnabled(enabled);
        }
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Implemented by the host. The values returned by contentInterceptedByClient,
     * shouldInterceptRequest, skipOverrideUrlLoading and onShowFileChooser decide how the WebView
     * handles navigation, requests and file picking.
     */
    public interface Listener {
        boolean contentInterceptedByClient(String urlString);
        void onClose();
        void onConsoleMessage(String message);
        void onEventReceived(String command, String parameters);
        void onHideCustomView(WebView webView);
        void onLinkClicked(String url);
        void onOpenSignIn();
        void onProgressChanged(WebView webView, int newProgress);
        void onSetConsent(String json);
        void onSetSwipingEnabled(boolean swipingEnabled);
        void onShowCustomView(WebView webView, View view, WebChromeClient.CustomViewCallback callback);
        void onWebViewLoaded(boolean isAdLocal);
        WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request);
        boolean skipOverrideUrlLoading(View view, String url);
        void onWebViewLoadFailed(int errorCode, String description, String failingUrl);
        boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
        void onPageCommitVisible(WebView view, String url);
    }
}
