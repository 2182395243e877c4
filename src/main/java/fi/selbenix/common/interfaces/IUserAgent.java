package fi.selbenix.common.interfaces;

import android.content.Context;

public interface IUserAgent {
    /**
     * User-Agent provides information about the app that uses Richie SDK.
     */
    String getUserAgent(Context applicationContext);
}
