/*
 * Keeps the standalone app's config and user settings in the legacy shared preferences.
 * Construction reads any stored config JSON through updateAppConfig. That method parses the JSON,
 * runs AppConfigParser on it, builds the UiConfiguration and emits the config. setAppConfig uses
 * the same path, but stores the JSON and its ETag only when a new config was taken into use. Token
 * changes go through setTokenAuthorization and clearAuthorization. Both write the preferences and
 * then push the new value to the token subject. Getters derived from the app config return null,
 * false or a default while no config has parsed.
 */
package fi.selbenix.maggio.library;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Log;
import fi.selbenix.common.Optional;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.appconfig.GsonProvider;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.common.rx.CurrentValueObservable;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import fi.selbenix.maggio.library.entitlements.Jwt;
import fi.selbenix.maggio.library.io.AppConfigParser;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user's settings and the app config of the standalone app, kept in the app's preferences so that they
 * survive a restart.
 */
public class UserProfile {
    /**
     * Every key starts with the class's qualified name and a dot.
     */
    private static final String PREFIX = "fi.selbenix.maggio.library.UserProfile.";
    private static final String KEY_AUTH = PREFIX + "AUTH";
    private static final String KEY_APP_CONFIG = PREFIX + "APPCONFIG";
    private static final String KEY_APP_CONFIG_ETAG = PREFIX + "APPCONFIG_ETAG";
    private static final String KEY_STORAGE_LOCATION = PREFIX + "STORAGE_LOCATION";
    private static final String KEY_USER_NAME = PREFIX + "USER_NAME";
    private static final String KEY_DISTFREE_TOKEN = PREFIX + "DISTFREE_TOKEN";
    private static final String KEY_PUSH_TOPIC_OVERRIDES = PREFIX + "PUSH_TOPIC_OVERRIDES";
    private static final String KEY_USER_VISIBLE_PUSH_ENABLED = PREFIX + "USER_VISIBLE_PUSH_ENABLED";
    private static final String KEY_PURCHASED_PRODUCTS = PREFIX + "PURCHASED_PRODUCTS";

    private static final String DEFAULT_URL_INTERCEPTION_PREFIX = "http://localhost";

    private final Context mContext;
    private final SharedPreferences mPreferences;
    /**
     * Created empty, so subscribers receive nothing until a config parses; after that each new
     * subscriber gets the latest one at once.
     */
    private final BehaviorSubject<AppConfig> mAppConfigSubject = BehaviorSubject.create();
    /**
     * Seeded in the constructor with the stored token, so a subscriber gets the current token,
     * possibly an empty Optional, on subscribe.
     */
    private final BehaviorSubject<Optional<String>> mTokenSubject;

    @Nullable
    private AppConfig mAppConfig;
    @Nullable
    private UiConfiguration mUiConfiguration;

    private UserProfile(Context context) {
        // The application context is kept, not the context passed in, so the instance can outlive
        // an activity.
        mContext = context.getApplicationContext();
        mPreferences = AndroidVersionUtils.legacyPreferences(mContext);
        // Must come after mPreferences is assigned, because getAuthorization reads from it.
        mTokenSubject = BehaviorSubject.createDefault(new Optional<>(getAuthorization()));

        final String storedAppConfig = mPreferences.getString(KEY_APP_CONFIG, null);
        // Restores the config that the last successful setAppConfig stored; if that JSON no longer
        // parses, the config and UI configuration stay null.
        if (storedAppConfig != null) {
            updateAppConfig(storedAppConfig);
        }
    }

    public static UserProfile newInstance(Context context) {
        return new UserProfile(context);
    }

    /**
     * Leaves all state untouched when parsing throws or yields null; otherwise it replaces
     * mAppConfig and mUiConfiguration and emits the new config.
     */
    private void updateAppConfig(String appConfigJson) {
        final AppConfig appConfig;
        try {
            appConfig = GsonProvider.INSTANCE.getDefaultGson().fromJson(appConfigJson, AppConfig.class);
        } catch (Exception e) {
            Log.error("Could not parse the app config", e);
            return;
        }
        // Gson can return null without throwing, for example for a JSON null document.
        if (appConfig == null) {
            return;
        }
        // AppConfigParser gets both the raw JSON and the parsed object, and runs before the object
        // is published.
        new AppConfigParser(mContext).parse(appConfigJson, appConfig);
        mAppConfig = appConfig;
        mUiConfiguration = new UiConfiguration(mContext, new ColorConfiguration(mContext.getResources(), appConfig.colorsConfiguration), appConfig.appUiConfiguration);
        // Emitted last, so a subscriber that calls getUIConfiguration sees the configuration built
        // from this same config.
        mAppConfigSubject.onNext(appConfig);
    }

    // App config

    @Nullable
    public AppConfig getAppConfig() {
        return mAppConfig;
    }

    /**
     * Takes a downloaded app config into use and keeps it, with its ETag, for the next start.
     */
    public void setAppConfig(String appConfigJson, @Nullable String eTag) {
        final AppConfig previousAppConfig = mAppConfig;
        updateAppConfig(appConfigJson);
        // A successful parse always assigns a new object, so the references are equal only when
        // parsing failed. For example, with config A in use and a malformed download, mAppConfig
        // stays A and the malformed JSON is never stored.
        if (mAppConfig == previousAppConfig) {
            return;
        }
        // apply writes to disk asynchronously; the in-memory preferences are updated immediately.
        mPreferences.edit()
                .putString(KEY_APP_CONFIG, appConfigJson)
                .putString(KEY_APP_CONFIG_ETAG, eTag)
                .apply();
    }

    @Nullable
    public String getAppConfigETag() {
        return mPreferences.getString(KEY_APP_CONFIG_ETAG, null);
    }

    public void clearETags() {
        // Removes only the ETag; the stored config JSON and the parsed config stay.
        mPreferences.edit().remove(KEY_APP_CONFIG_ETAG).commit();
    }

    /**
     * Emits the current app config once there is one, and each app config taken into use after it.
     */
    public Observable<AppConfig> getAppConfigObservable() {
        return mAppConfigSubject;
    }

    public UiConfiguration getUIConfiguration() {
        return mUiConfiguration;
    }

    @Nullable
    public TabConfiguration[] getTabConfigurations() {
        return mAppConfig != null ? mAppConfig.tabConfigurations : null;
    }

    /**
     * The tabs that the library shows: all of them without tab groups, else those that a tab group names.
     */
    @Nullable
    public TabConfiguration[] getTabConfigurationsFilteredWithTabGroups() {
        final TabConfiguration[] tabConfigurations = getTabConfigurations();
        // If tabConfigurations is non-null, mAppConfig is non-null too, because tabConfigurations
        // can only come from it.
        if (tabConfigurations == null || mAppConfig.tabGroups == null) {
            return tabConfigurations;
        }
        final List<TabConfiguration> filtered = new ArrayList<>();
        // Keeps the order of the tab configurations. The break adds a tab once even when several
        // groups name it. For example, tab "news" in groups G1 and G2 appears once.
        for (TabConfiguration tabConfiguration : tabConfigurations) {
            for (TabGroupConfig tabGroup : mAppConfig.tabGroups) {
                if (tabGroup.hasTabId(tabConfiguration.getIdentifier())) {
                    filtered.add(tabConfiguration);
                    break;
                }
            }
        }
        // Returns an empty array, not null, when no group names any tab.
        return filtered.toArray(new TabConfiguration[0]);
    }

    @Nullable
    public SettingsViewConfiguration getSettingsViewConfiguration() {
        return mAppConfig != null ? mAppConfig.settingsViewConfiguration : null;
    }

    @Nullable
    public PushNotificationsConfiguration getPushNotificationsConfiguration() {
        return mAppConfig != null ? mAppConfig.pushNotificationsConfiguration : null;
    }

    @Nullable
    public HttpAnalyticsConfiguration getHttpAnalyticsConfiguration() {
        return mAppConfig != null ? mAppConfig.httpAnalyticsConfiguration : null;
    }

    public boolean isUserLoginEnabled() {
        return mAppConfig != null && mAppConfig.isUserLoginEnabled;
    }

    public boolean isIapEnabled() {
        return mAppConfig != null && mAppConfig.isIapEnabled;
    }

    /**
     * The scheme and host of the local article and asset URLs: the app config's prefix when the app config turns
     * URL interception on, else the local HTTP server's host.
     */
    public String getUrlInterceptionPrefix() {
        // All three must hold; for example, interception enabled with no prefix still falls back
        // to the default.
        if (mAppConfig != null && mAppConfig.isUrlInterceptionEnabled && mAppConfig.urlInterceptionPrefix != null) {
            return mAppConfig.urlInterceptionPrefix;
        }
        return DEFAULT_URL_INTERCEPTION_PREFIX;
    }

    // User settings

    public StorageOption getStorageLocation() {
        // The enum's ordinal is stored, so reordering StorageOption changes what a stored value
        // means; INTERNAL is used when nothing is stored.
        return StorageOption.enumValue(mPreferences.getInt(KEY_STORAGE_LOCATION, StorageOption.INTERNAL.ordinal()));
    }

    public void setStorageLocation(StorageOption storageLocation) {
        mPreferences.edit().putInt(KEY_STORAGE_LOCATION, storageLocation.ordinal()).commit();
    }

    public boolean getAreUserVisiblePushNotificationsEnabled() {
        // Defaults to enabled until the user turns it off.
        return mPreferences.getBoolean(KEY_USER_VISIBLE_PUSH_ENABLED, true);
    }

    public void setAreUserVisiblePushNotificationsEnabled(boolean enabled) {
        mPreferences.edit().putBoolean(KEY_USER_VISIBLE_PUSH_ENABLED, enabled).apply();
    }

    @Nullable
    public Map<String, Boolean> getPushTopicEnableOverrides() {
        final String json = mPreferences.getString(KEY_PUSH_TOPIC_OVERRIDES, null);
        if (json == null) {
            return null;
        }
        // The TypeToken keeps the generic Map<String, Boolean> type for Gson.
        return GsonProvider.INSTANCE.getDefaultGson().fromJson(json, new TypeToken<Map<String, Boolean>>() {}.getType());
    }

    public void setPushTopicEnableOverrides(@Nullable Map<String, Boolean> overrides) {
        // Passing null to putString removes the key, so the getter then returns null.
        mPreferences.edit()
                .putString(KEY_PUSH_TOPIC_OVERRIDES, overrides != null ? GsonProvider.INSTANCE.getDefaultGson().toJson(overrides) : null)
                .apply();
    }

    // Signed-in user

    /**
     * The user's in-app purchases, which the entitlements requests carry.
     */
    @Nullable
    public InAppPurchaseDescriptions getPurchasedProducts() {
        final String json = mPreferences.getString(KEY_PURCHASED_PRODUCTS, null);
        // Stored as Gson JSON; null when nothing has been stored or after
        // setPurchasedProducts(null).
        return json != null ? GsonProvider.INSTANCE.getDefaultGson().fromJson(json, InAppPurchaseDescriptions.class) : null;
    }

    public void setPurchasedProducts(@Nullable InAppPurchaseDescriptions purchasedProducts) {
        mPreferences.edit()
                .putString(KEY_PURCHASED_PRODUCTS, purchasedProducts != null ? GsonProvider.INSTANCE.getDefaultGson().toJson(purchasedProducts) : null)
                .apply();
    }

    @Nullable
    public String getUserName() {
        return mPreferences.getString(KEY_USER_NAME, null);
    }

    public void setUserName(@Nullable String userName) {
        mPreferences.edit().putString(KEY_USER_NAME, userName).apply();
    }

    @Nullable
    public String getDistfreeToken() {
        return mPreferences.getString(KEY_DISTFREE_TOKEN, null);
    }

    public void setDistfreeToken(@Nullable String token) {
        mPreferences.edit().putString(KEY_DISTFREE_TOKEN, token).apply();
    }

    /**
     * The user's token (a JWT) from the app's own sign-in.
     */
    @Nullable
    public String getAuthorization() {
        return mPreferences.getString(KEY_AUTH, null);
    }

    public void setTokenAuthorization(@Nullable String token) {
        // apply updates the in-memory preferences at once, so a subscriber that calls
        // getAuthorization on this emission already reads the new token.
        mPreferences.edit().putString(KEY_AUTH, token).apply();
        mTokenSubject.onNext(new Optional<>(token));
    }

    public void clearAuthorization() {
        // Signing out also drops the stored user name; the subject then emits an empty Optional.
        mPreferences.edit().remove(KEY_AUTH).remove(KEY_USER_NAME).apply();
        mTokenSubject.onNext(new Optional<>(null));
    }

    /**
     * Whether the user is signed in with the token of the sign-in that OAuth2 replaces.
     */
    public boolean isLegacyAuthenticated() {
        return getAuthorization() != null;
    }

    public CurrentValueObservable<Optional<String>> getTokenObservable() {
        // Each call wraps the same subject in a new CurrentValueObservable.
        return new CurrentValueObservable<>(mTokenSubject);
    }

    /**
     * The signed-in user's id (the token's subject) that push notification registrations carry.
     */
    @Nullable
    public String getExternalUserId() {
        final String token = getAuthorization();
        if (token == null) {
            return null;
        }
        // Any failure to read the token's subject gives null, the same result as having no token.
        try {
            return new Jwt(token).getSub();
        } catch (Exception e) {
            Log.warn("Could not read the user id from the token", e);
            return null;
        }
    }
}
