/*
 * Defines string key constants. The currently-open-article key's value is "ArticleContext", not
 * its constant's name, so lookups must use the constant.
 */
package fi.selbenix.maggio.library.util;

public final class TemporaryObjectHolderKt {
    public static final String KEY_OAUTH2_SESSION = "Oauth2Session";
    public static final String KEY_OAUTH2_LOGIN_IN_PROGRESS = "Oauth2LoginInProgress";
    public static final String KEY_OAUTH_SESSION_TYPE = "OauthSessionType";
    public static final String KEY_CURRENTLY_OPEN_ARTICLE = "ArticleContext";
}
