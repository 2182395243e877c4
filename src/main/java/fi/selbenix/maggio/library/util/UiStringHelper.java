/*
 * Picks the sign-in card title: the app config's signInTitle when it is present, otherwise the
 * localized default resource.
 */
package fi.selbenix.maggio.library.util;

import android.text.TextUtils;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.standalone.R;

public class UiStringHelper {
    public static String getSignInTitle(LocaleContext localeContext, UserProfile userProfile) {
        String signInTitle = null;
        AppConfig config = userProfile.getAppConfig();
        if (config != null && config.signInTitle != null) {
            signInTitle = config.signInTitle;
        }
        // An empty configured title counts as missing and also falls back to the resource. A null
        // AppConfig is handled, but userProfile itself must not be null.
        if (TextUtils.isEmpty(signInTitle)) {
            signInTitle = localeContext.getString(R.string.ui_sign_in_card_title);
        }
        return signInTitle;
    }
}
