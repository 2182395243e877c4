/*
 * Maps the app's remote configuration JSON onto public fields through Gson @SerializedName keys,
 * with the CMP and ad provider sub-objects read through RawJsonAdapter into String fields. The
 * methods add derived views on those fields. Navigation mode and logo position arrive as strings
 * and become enums case-insensitively, falling back to AUTO and LEFT when absent or unrecognised.
 * Tab lookups join tabGroups to tabConfigurations by group name and tab identifier. The editions
 * checks require several fields to be present together.
 */
package fi.selbenix.maggio.library.io.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.appconfig.AlertDescription;
import fi.selbenix.common.appconfig.RemoteReporting;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.bookmarks.BookmarksConfiguration;
import fi.selbenix.maggio.library.books.BooksConfig;
import fi.selbenix.maggio.library.bookshelflist.BookshelfListConfig;
import fi.selbenix.maggio.library.model.CmpConfig;
import fi.selbenix.maggio.library.model.PaywallConfiguration;
import fi.selbenix.maggio.library.model.PrivacyPolicyChangeConsentUIConfig;
import fi.selbenix.maggio.library.model.PrivacyPolicyConfiguration;
import fi.selbenix.maggio.library.model.SettingsDevelopmentScreenConfig;
import fi.selbenix.maggio.library.model.SettingsDevelopmentScreenConfigParser;
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.model.TabGroupConfigProvider;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.reviews.ReviewPromptConfig;
import fi.selbenix.maggio.library.ui.config.AppLogoPosition;
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig;
import fi.selbenix.maggio.library.ui.config.NavigationMode;
import fi.selbenix.maggio.library.ui.config.TopBarConfig;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;
import fi.selbenix.maggio.library.util.RawJsonAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class AppConfig implements TabGroupConfigProvider {

    public static final String ASSET_PACK_MANIFEST_URL_KEY = "asset_pack_manifest_url";

    @SerializedName("key")
    public String key;

    @SerializedName("privacy_policy")
    public PrivacyPolicyConfiguration privacyPolicyConfiguration;

    @SerializedName("paywall")
    public PaywallConfiguration paywallConfiguration;

    /**
     * Declared as a String but read through RawJsonAdapter, so this value is not bound to
     * CmpConfig here; getConsentUIConfig reads the separate externalCmpConfig field instead.
     */
    @SerializedName("cmp_config")
    @JsonAdapter(RawJsonAdapter.class)
    public String externalCmpConfigJson;

    public CmpConfig externalCmpConfig;

    @SerializedName("iv")
    public String iv;

    @SerializedName("alert")
    public AlertDescription alertConfiguration;

    @SerializedName("in_app_update_config")
    public InAppUpdateConfig inAppUpdateConfig;

    @SerializedName("richie_app_id")
    public String richieAppId;

    @SerializedName("disable_android_article_swiper_overscroll_fix")
    public boolean disableArticleSwiperOverscrollFix;

    @SerializedName("entitlements_url")
    public String entitlementsUrl;

    @SerializedName("review_prompt")
    public ReviewPromptConfig reviewPromptConfig;

    @SerializedName("settings_view")
    public SettingsViewConfiguration settingsViewConfiguration;

    @SerializedName("entitlements_method")
    public String entitlementsMethod;

    @SerializedName("authentication_url")
    public String authenticationUrl;

    @SerializedName("registration_url")
    public String registrationUrl;

    public OAuth2Config oauth2Config;

    @SerializedName("sign_in_title")
    public String signInTitle;

    /**
     * Raw string; getNavigationMode upper-cases it and maps it onto NavigationMode, so "auto" and
     * "AUTO" both give NavigationMode.AUTO.
     */
    @SerializedName("navigation_mode")
    public String navigationMode;

    @SerializedName("hide_header_on_scroll")
    public boolean hideHeaderOnScroll;

    @SerializedName("force_foreground_restart")
    public String forceForegroundRestartIdentifier;

    @SerializedName("enable_android_appconfig_change_restart")
    public boolean enableAppconfigChangeRestart;

    /**
     * This and the next two fields, together with enableEditionsSdk, must all be present for
     * isEditionsSdkEnabled to return true.
     */
    @SerializedName("editions_issue_list_url_template")
    public String editionsIssueListUrlTemplate;

    @SerializedName("editions_issue_metadata_url")
    public String editionsIssueMetadataUrl;

    @SerializedName("editions_orgs")
    public String[] editionsOrgs;

    @SerializedName("library_editions_display_config")
    public LibraryEditionsDisplayConfig libraryEditionsDisplayConfig;

    public EditionsErrorAssetMapping editionsErrorAssetMapping;

    /**
     * Private, so callers read it only through getAppLogoPosition, which defaults to LEFT.
     */
    @SerializedName("applogo_position")
    private String applogoPosition;

    @SerializedName("asset_pack_manifest_url")
    public String assetPackManifestUrl;

    /**
     * The JSON key is news_layouts_asset even though the field has a different name.
     */
    @SerializedName("news_layouts_asset")
    public String news3000Asset;

    @SerializedName("analytics_configuration")
    public HttpAnalyticsConfiguration httpAnalyticsConfiguration;

    @SerializedName("remote_reporting")
    public Collection<RemoteReporting> remoteReporting;

    @SerializedName("push_notifications_configuration")
    public PushNotificationsConfiguration pushNotificationsConfiguration;

    /**
     * Declared as a String but read through RawJsonAdapter, like cmp_config.
     */
    @SerializedName("ad_provider_config")
    @JsonAdapter(RawJsonAdapter.class)
    public String adProviderConfig;

    @SerializedName("show_on_launch")
    public List<ShowOnLaunchConfiguration> showOnLaunchConfigurations;

    @SerializedName("disable_entitlements_refresh_in_background")
    public boolean disableEntitlementsRefreshInBackground;

    @SerializedName("news_cache_config")
    public NewsCacheConfig newsCacheConfig;

    @SerializedName("maggio_bookmarks")
    public BookmarksConfiguration bookmarksConfiguration;

    @SerializedName("bookshelf_list")
    public BookshelfListConfig bookshelfListConfig;

    @SerializedName("books")
    public BooksConfig booksConfig;

    @SerializedName("miniplayer")
    public MiniplayerConfig miniplayerConfig;

    @SerializedName("android_url_interception_prefix")
    public String urlInterceptionPrefix;

    @SerializedName("is_user_login_enabled")
    public boolean isUserLoginEnabled;

    @SerializedName("is_user_zoom_adjust_enabled")
    public boolean isUserZoomAdjustEnabled;

    @SerializedName("is_iap_enabled")
    public boolean isIapEnabled;

    @SerializedName("android_url_interception_enabled")
    public boolean isUrlInterceptionEnabled;

    public boolean hasBooksConfig;

    @SerializedName("enable_editions_sdk")
    public boolean enableEditionsSdk;

    public AppUiConfiguration appUiConfiguration;

    @SerializedName("tabs_configuration")
    public TabConfiguration[] tabConfigurations;

    public SpecialTabsConfiguration specialTabsConfiguration;

    public AppColorConfiguration colorsConfiguration;

    public BottomTabBarConfiguration bottomTabBarConfiguration;

    public TopBarConfig topBarConfig;

    @SerializedName("settings_development_screen")
    @JsonAdapter(SettingsDevelopmentScreenConfigParser.class)
    public SettingsDevelopmentScreenConfig settingsDevelopmentScreenConfig;

    @SerializedName("tab_groups")
    public TabGroupConfig[] tabGroups;

    public NewsConfig newsConfig;

    /**
     * Returns true as soon as any tab sets a product tag, a product-tag list, main product tags or
     * a springboard config; a null or empty tabConfigurations array gives false.
     */
    public boolean containsIssues() {
        if (tabConfigurations == null) {
            return false;
        }
        for (TabConfiguration tab : tabConfigurations) {
            if (tab.productTag != null
                    || tab.getProductTags() != null
                    || tab.mainProductTags != null
                    || tab.getSpringboardConfig() != null) {
                return true;
            }
        }
        return false;
    }

    public boolean hasRichieAppId() {
        // The literal text "null" counts as absent as well as a real null, so "null" gives false
        // while "abc" gives true.
        return richieAppId != null && !"null".equals(richieAppId);
    }

    /**
     * The privacy-policy prompt takes precedence; if privacyPolicyConfiguration exists but has no
     * prompt, the CMP config is consulted next, and null results when neither source applies.
     */
    public PrivacyPolicyChangeConsentUIConfig getConsentUIConfig() {
        if (privacyPolicyConfiguration != null && privacyPolicyConfiguration.getPrivacyPolicyPrompt() != null) {
            return privacyPolicyConfiguration.getPrivacyPolicyPrompt().getConsentUIConfig();
        } else if (externalCmpConfig != null) {
            return externalCmpConfig.getUiConfig();
        }
        return null;
    }

    /**
     * Locale.ROOT keeps upper-casing independent of the device locale. When valueOf throws for an
     * unknown name, the exception is logged only at info level and AUTO is returned, so bad input
     * never reaches the caller.
     */
    public NavigationMode getNavigationMode() {
        if (navigationMode != null) {
            try {
                return NavigationMode.valueOf(navigationMode.toUpperCase(Locale.ROOT));
            } catch (Exception exception) {
                Log.info("Unsuported navigation mode " + navigationMode);
            }
        }
        return NavigationMode.AUTO;
    }

    @Override
    public TabGroupConfig getGroupConfig(String groupId) {
        if (tabGroups == null) {
            return null;
        }
        for (TabGroupConfig tabGroup : tabGroups) {
            if (tabGroup.getName().equals(groupId)) {
                return tabGroup;
            }
        }
        return null;
    }

    /**
     * Returns null when the group is unknown. Otherwise it returns a new list, possibly empty,
     * holding the matching tabs in tabConfigurations order rather than in the group's own order.
     * For example, with tabs [a, b, c] and a group listing c and a, the result is [a, c].
     */
    public List<TabConfiguration> getTabsForGroup(String groupId) {
        final TabGroupConfig config = getGroupConfig(groupId);
        if (config == null) {
            return null;
        }
        final ArrayList<TabConfiguration> tabs = new ArrayList<>();
        for (TabConfiguration tabConfiguration : tabConfigurations) {
            if (config.hasTabId(tabConfiguration.getIdentifier())) {
                tabs.add(tabConfiguration);
            }
        }
        return tabs;
    }

    /**
     * Same parse-and-fallback pattern as getNavigationMode, but a bad value is logged as an error
     * and LEFT is the default.
     */
    public AppLogoPosition getAppLogoPosition() {
        if (applogoPosition != null) {
            try {
                return AppLogoPosition.valueOf(applogoPosition.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                Log.error("Unsuported app logo positioning " + applogoPosition);
            }
        }
        return AppLogoPosition.LEFT;
    }

    /**
     * Only presence is checked: an empty editionsOrgs array still counts. A malformed metadata URL
     * still passes, so this can return true while getEditionsIssueMetadataUrl returns null.
     */
    public boolean isEditionsSdkEnabled() {
        return enableEditionsSdk && editionsIssueListUrlTemplate != null && editionsOrgs != null
                && editionsIssueMetadataUrl != null;
    }

    /**
     * Builds a new URL on each call. It returns null both when the field is unset and when parsing
     * fails, logging an error only in the second case.
     */
    public URL getEditionsIssueMetadataUrl() {
        if (editionsIssueMetadataUrl == null) {
            return null;
        }
        try {
            return new URL(editionsIssueMetadataUrl);
        } catch (MalformedURLException e) {
            Log.error("malformed editionsIssueMetadataUrl : " + editionsIssueMetadataUrl);
        }
        return null;
    }
}
