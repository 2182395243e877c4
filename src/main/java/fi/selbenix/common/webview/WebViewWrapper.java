/*
 * Wraps one WebView made in the constructor and routes its callbacks to small interfaces of its
 * own. The constructor picks a nested-scroll or plain WebView, each with a gesture detector that
 * reports double taps to the listener set by setDoubleTapListener. It then enables JavaScript and
 * file access, sets the user agent and, in dark mode, turns on dark rendering.
 * configureWebViewClients replaces both the page client and the chrome client, overriding the
 * plain chrome client set at construction. Page messages reach the app through
 * configureJavascriptInterface, and dispose detaches both clients and the listener.
 */
package fi.selbenix.common.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import fi.selbenix.common.ui.DoubleTapListener;
import fi.selbenix.common.utils.DarkModeKt;

import java.util.Map;

public final class WebViewWrapper
{
    /**
     * Every wrapper method acts on this view, and getView hands it out.
     */
    private final WebView mWebView;
    /**
     * Read on each touch and each double tap; while it is null, touches skip the gesture detector,
     * and dispose sets it back to null.
     */
    private DoubleTapListener mDoubleTapListener;
    /**
     * Prefix removed from console source paths in postConsoleMessage; may be null.
     */
    private final String mBasePath;

    /**
     * Builds a plain WebView without nested scrolling.
     */
    public WebViewWrapper(final Context context, final String basePath)
    {
        this(context, basePath, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewWrapper(final Context context, final String basePath, boolean supportNestedScroll)
    {
        mBasePath = basePath;
        // Both branches build an anonymous subclass with the same double-tap handling; only the
        // base class differs.
        if (supportNestedScroll)
        {
            mWebView = new NestedScrollWebView(context)
            {
                GestureDetector mGestureDetector;

                {
                    // Runs once per view, so each view has its own detector built with the given
                    // context.
                    DoubleTapGestureListener doubleTapGestureListener = new DoubleTapGestureListener();
                    mGestureDetector = new GestureDetector(context, doubleTapGestureListener);
                }

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouchEvent(MotionEvent event)
                {
                    // The detector sees events only while a listener is set, and the event still
                    // reaches the WebView afterwards, so scrolling and taps keep working.
                    if (mDoubleTapListener != null)
                    {
                        mGestureDetector.onTouchEvent(event);
                    }
                    return super.onTouchEvent(event);
                }
            };
        }
        else
        {
            mWebView = new WebView(context)
            {
                GestureDetector mGestureDetector;

                {
                    DoubleTapGestureListener doubleTapGestureListener = new DoubleTapGestureListener();
                    mGestureDetector = new GestureDetector(context, doubleTapGestureListener);
                }

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouchEvent(MotionEvent event)
                {
                    if (mDoubleTapListener != null)
                    {
                        mGestureDetector.onTouchEvent(event);
                    }
                    return super.onTouchEvent(event);
                }
            };
        }
        // JavaScript must be on for the RichieAndroidJSI bridge and for evaluateJavascript; file
        // access lets the view load file URLs.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setUserAgentString(CustomWebViewUserAgentHolder.INSTANCE.customWebViewUserAgent());

        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.setHorizontalScrollBarEnabled(false);

        // Runs after the settings above, since it changes the same WebSettings object.
        configureDarkModeSupport(context);

        // Default chrome client, replaced when configureWebViewClients runs.
        configureWebChromeClient();
    }

    public void evaluateJavascript(final String string)
    {
        // A javascript: URL runs the script but returns nothing; use the overload with a callback
        // to get a result.
        mWebView.loadUrl("javascript:" + string);
    }

    public void evaluateJavascript(final String string, final ValueCallback<String> valueCallback)
    {
        // The callback gets the script's result as a JSON-encoded string.
        mWebView.evaluateJavascript(string, valueCallback);
    }

    public void loadUrl(final String url)
    {
        mWebView.loadUrl(url);
    }

    public void loadUrl(final String url, final Map<String, String> additionalHttpHeaders)
    {
        // The extra headers apply to this request only.
        mWebView.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * Does nothing unless the app is in dark mode. Each of the three settings is applied only when
     * the installed WebView reports the feature, so a WebView that lacks one simply skips it.
     */
    private void configureDarkModeSupport(final Context context)
    {
        if (!DarkModeKt.isDarkModeEnabled(context))
        {
            return;
        }

        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK))
        {
            WebSettingsCompat.setForceDark(mWebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY))
        {
            // Darkens only through the page's own dark theme, not by recoloring the page.
            WebSettingsCompat.setForceDarkStrategy(mWebView.getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING))
        {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(mWebView.getSettings(), true);
        }
    }

    private void configureWebChromeClient()
    {
        mWebView.setWebChromeClient(new WebChromeClient());
    }

    private void postConsoleMessage(final View webView, final String message, final int lineNumber, final String sourceID, final WebViewWrapper.WebViewClient webViewClient)
    {
        String newSourceID;
        if (TextUtils.isEmpty(sourceID))
        {
            newSourceID = "UNKNOWN";
        }
        else
        {
            try
            {
                String[] filenameComponents;
                if (mBasePath != null)
                {
                    // split reads its argument as a regular expression, so characters in the base
                    // path are matched as regex syntax.
                    filenameComponents = sourceID.split(mBasePath + "/");
                }
                else
                {
                    filenameComponents = sourceID.split("/");
                }
                // A source made only of separators splits into an empty array, so this index
                // throws and the catch keeps the full path.
                String filename = filenameComponents[filenameComponents.length - 1];
                newSourceID = filename;
            }
            catch (Exception e)
            {
                //ignore, if we can't extract the simple filename we'll send the full path name
                newSourceID = sourceID;
            }
        }
        webViewClient.onConsoleMessage(webView, "[" + newSourceID + ":" + lineNumber + "] " + message);
    }

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    public void addJavascriptInterface(final Object javascriptInterface, final String name)
    {
        // Exposes the object to page scripts under the given name; only its methods annotated with
        // JavascriptInterface can be called from the page.
        mWebView.addJavascriptInterface(javascriptInterface, name);
    }

    @SuppressLint("AddJavascriptInterface")
    public void configureJavascriptInterface(final WebViewWrapper.JavascriptInterface javascriptInterface)
    {
        // Registers the bridge as RichieAndroidJSI. A three-string postMessage from the page is
        // posted to the main thread and passed on as message, parameters and callback id; the one-
        // and two-string forms reach only the empty base hooks.
        mWebView.addJavascriptInterface(new WebViewJavascriptInterface()
        {
            @Override
            public void messageReceived(final String message, final String parameters, final String callback)
            {
                javascriptInterface.messageReceived(message, parameters, callback);
            }
        }, "RichieAndroidJSI");
    }

    public void configureWebViewClients(final WebViewWrapper.WebViewClient webViewClient)
    {
        // Replaces any earlier page client, and every callback below goes straight to
        // webViewClient.
        mWebView.setWebViewClient(new android.webkit.WebViewClient()
        {

            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(final android.webkit.WebView view, final android.webkit.WebResourceRequest request)
            {

                android.webkit.WebResourceResponse response = null;
                // A null request is not forwarded; returning null lets the WebView load the
                // resource itself.
                if (request != null)
                {
                    response = webViewClient.shouldInterceptRequest(view, request);
                }
                return response;
            }

            @Override
            public boolean shouldOverrideUrlLoading(final android.webkit.WebView view, final String url)
            {

                // Returning true stops the WebView from loading the URL itself.
                return webViewClient.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(final android.webkit.WebView view, final String url, final Bitmap favicon)
            {
                webViewClient.onPageStarted(view, url);
            }

            @Override
            public void onPageFinished(final android.webkit.WebView view, final String url)
            {
                webViewClient.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(final android.webkit.WebView view, final int errorCode, final String description, final String failingUrl)
            {
                webViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageCommitVisible(final android.webkit.WebView view, final String url)
            {
                webViewClient.onPageCommitVisible(view, url);
            }
        });

        // Replaces the chrome client set in the constructor, so calling this again drops the
        // earlier one.
        mWebView.setWebChromeClient(new WebChromeClient()
        {

            @Override
            public void onProgressChanged(final android.webkit.WebView view, final int progress)
            {
                webViewClient.onProgressChanged(view, progress);
            }

            @Override
            public void onShowCustomView(final View view, final CustomViewCallback callback)
            {
                // Passes the wrapped WebView, while view is the custom view the page asked to
                // show.
                webViewClient.onShowCustomView(mWebView, view, callback);
            }

            @Override
            public void onHideCustomView()
            {
                webViewClient.onHideCustomView(mWebView);
            }

            @Override
            public boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
            {
                // Returning true means the client owns filePathCallback and must call it, even
                // with null, to end the choice.
                return webViewClient.onShowFileChooser(filePathCallback, fileChooserParams);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage)
            {
                // The client receives the message already formatted as "[file:line] text".
                postConsoleMessage(mWebView, consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId(), webViewClient);
                // Returning true marks the message handled, so the WebView does not log it itself.
                return true;
            }
        });
    }

    /**
     * The listener is cleared first, so later touches skip the detector. Both clients are cleared
     * before stopLoading, so events from the halted load have no client to reach.
     */
    public void dispose()
    {
        mDoubleTapListener = null;
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);
        mWebView.stopLoading();
    }

    public android.webkit.WebView getView()
    {
        return mWebView;
    }

    public void refresh()
    {
        // Reloads the current page.
        mWebView.reload();
    }

    public void setDoubleTapListener(final DoubleTapListener doubleTapListener)
    {
        mDoubleTapListener = doubleTapListener;
    }

    /**
     * Gets the page messages sent through RichieAndroidJSI, on the main thread.
     */
    public interface JavascriptInterface
    {
        void messageReceived(String message, String parametersJSONString, String callbackId);
    }

    /**
     * App-side set of page and chrome callbacks that configureWebViewClients forwards to; several
     * take a plain View where the WebView passes its WebView.
     */
    public interface WebViewClient
    {
        void onProgressChanged(View view, int progress);

        boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

        void onPageCommitVisible(android.webkit.WebView view, String url);

        void onPageStarted(View view, String url);

        void onPageFinished(View view, String url);

        void onReceivedError(View view, int errorCode, String description, String failingUrl);

        boolean shouldOverrideUrlLoading(View view, String url);

        WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request);

        void onShowCustomView(android.webkit.WebView view, View customView, WebChromeClient.CustomViewCallback callback);

        void onHideCustomView(android.webkit.WebView view);

        void onConsoleMessage(View webView, String message);

    }

    /**
     * Inner class so it reads the wrapper's current listener; it consumes a double tap only when a
     * listener is set.
     */
    public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTap(MotionEvent event)
        {
            if (mDoubleTapListener != null)
            {
                mDoubleTapListener.onDoubleTap(event);
                return true;
            }
            return false;
        }

    }
}
