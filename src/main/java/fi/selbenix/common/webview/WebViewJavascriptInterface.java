/*
 * Gives page scripts postMessage with one to three strings. The annotation makes each one callable
 * from JavaScript, and each call goes to the base class, which replays it on the main thread.
 */
package fi.selbenix.common.webview;

import android.webkit.JavascriptInterface;

public class WebViewJavascriptInterface extends RichieJavascriptInterface
{
    @JavascriptInterface
    public void postMessage(final String string)
    {
        postMessageOnUiThread(string);
    }

    @JavascriptInterface
    public void postMessage(final String string, final String string2)
    {
        postMessageOnUiThread(string, string2);
    }

    @JavascriptInterface
    public void postMessage(final String string, final String string2, final String string3)
    {
        postMessageOnUiThread(string, string2, string3);
    }
}
