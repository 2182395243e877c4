/*
 * Carries strings from a JavaScript bridge onto the Android main thread. Each
 * postMessageOnUiThread overload posts a task that calls the messageReceived overload taking the
 * same number of strings. Those hooks are empty here, so a subclass overrides the ones it needs.
 */
package fi.selbenix.common.webview;

import android.os.Handler;
import android.os.Looper;

class RichieJavascriptInterface
{
    private final Handler mHandler;

    public RichieJavascriptInterface()
    {
        // Bound to the main looper, so messageReceived runs on the UI thread whatever thread the
        // post comes from.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void postMessageOnUiThread(final String string)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                messageReceived(string);
            }
        });
    }

    public void messageReceived(final String string)
    {
    }

    public void postMessageOnUiThread(final String string, final String string2)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                messageReceived(string, string2);
            }
        });
    }

    public void messageReceived(final String string, final String string2)
    {
    }

    public void postMessageOnUiThread(final String string, final String string2, final String string3)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                messageReceived(string, string2, string3);
            }
        });
    }

    public void messageReceived(final String string, final String string2, final String string3)
    {
    }
}
