/*
 * Turns an app configuration JSON string into settings stored on a mutable AppConfig that the
 * caller supplies: colors, tab bar and top bar styling, news and feed options, tab layout,
 * miniplayer, books, OAuth2 and error-asset mapping. The public parse method builds one root
 * JSONObject and runs the private parsers in a fixed order, and later steps read what earlier ones
 * stored. For example, parseUIConfiguration takes its title colors from the tab bar colors that
 * parseColorsConfiguration put on the AppConfig. Colors are carried as ColorGroup values, built
 * from a "dark"/"light" object or from a single string, and missing keys fall back to Android
 * color resources read through the Context. Any exception stops the remaining steps and is logged,
 * so the AppConfig can be left partly filled.
 */
package fi.selbenix.maggio.library.io

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.getColorString
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.extensions.optStringOrNull
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.EditionsErrorAssetMapping
import fi.selbenix.maggio.library.io.model.MiniplayerConfig
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.model.ArticleCloseMode
import fi.selbenix.maggio.library.model.CmpConfig
import fi.selbenix.maggio.library.model.SpecialTabConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.UrlContent
import fi.selbenix.maggio.library.news.ArticleViewTopBarScrollBehavior
import fi.selbenix.maggio.library.news.FeedConfig
import fi.selbenix.maggio.library.news.NewsConfig
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration
import fi.selbenix.maggio.library.ui.config.ArticleConfig
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.config.ButtonConfig
import fi.selbenix.maggio.library.ui.config.CaseMode
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.SearchConfig
import fi.selbenix.maggio.library.ui.config.SectionConfig
import fi.selbenix.maggio.library.ui.config.TitleConfig
import fi.selbenix.maggio.library.ui.config.ToggleButtonConfig
import fi.selbenix.maggio.library.ui.config.TopBarButtonAlignment
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.ReaderColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.TabBarColorConfiguration
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import fi.selbenix.maggio.library.ui.view.styles.typefaceFromName
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL

/**
 * The Context is used only to resolve color resources for fallback values, and the parser holds no
 * other fields.
 */
class AppConfigParser(private val context: Context) {

    /**
     * Returns the group parsed from json[key] when json is not null and the key yields a complete
     * group; otherwise the fallback comes back unchanged. A malformed color string still throws
     * from Color.parseColor, and that exception ends up in the catch of parse.
     */
    @Suppress("NAME_SHADOWING")
    private fun colorGroupParser(key: String, json: JSONObject?, fallBack: ColorGroup): ColorGroup {
        // The parameter is copied into a local var of the same name so it can be overwritten; the
        // annotation above silences the shadowing warning.
        var fallBack = fallBack
        if (json != null) {
            val group = colorGroupParser(key, json)
            if (group != null) {
                fallBack = group
            }
        }
        return fallBack
    }

    /**
     * Checks for the key before delegating, so an absent key returns the fallback without calling
     * the parser at all.
     */
    private fun getColorWithFallBack(key: String, json: JSONObject, fallBack: ColorGroup): ColorGroup {
        return if (json.has(key)) {
            colorGroupParser(key, json, fallBack)
        } else {
            fallBack
        }
    }

    /**
     * Accepts two shapes for json[key]. An object with both "dark" and "light" colors gives
     * ColorGroup(dark, light). A plain string is run through getColorString and used for both
     * modes. An object missing either entry yields null rather than a partial group.
     */
    private fun colorGroupParser(key: String, json: JSONObject): ColorGroup? {
        val section = json.optJSONObject(key)
        if (section != null) {
            val dark = getOptColor("dark", section)
            // "light" is parsed only after "dark" succeeded, so an object with only a "light"
            // entry returns null without reading that entry.
            val light = dark?.let { getOptColor("light", section) }
            return if (dark != null && light != null) {
                ColorGroup(dark, light)
            } else {
                null
            }
        }

        // Reached only when json[key] is not a JSONObject, so an object value never falls through
        // to string parsing, even when the object branch above returned null.
        return json.optStringOrNull(key)?.let { color ->
            val intColor = Color.parseColor(getColorString(color))
            ColorGroup(intColor, intColor)
        }
    }

    /**
     * Same as the ColorGroup overload, but the fallback is a single color int (a resource color or
     * Color.TRANSPARENT), wrapped with the one-argument ColorGroup constructor.
     */
    private fun getColorWithFallBack(key: String, json: JSONObject, fallBack: Int): ColorGroup {
        return if (json.has(key)) {
            colorGroupParser(key, json, ColorGroup(fallBack))
        } else {
            ColorGroup(fallBack)
        }
    }

    /**
     * Uses getString, which throws if the key is missing; the caller getOptColor checks has()
     * first.
     */
    private fun getColorString(key: String, json: JSONObject): String {
        return getColorString(json.getString(key))
    }

    /**
     * Returns null for a null object or an absent key; a value that is present but not an array
     * makes getJSONArray throw JSONException.
     */
    private fun getJSONArray(key: String, json: JSONObject?): JSONArray? {
        if (json == null) {
            return null
        }

        return if (json.has(key)) {
            json.getJSONArray(key)
        } else null
    }

    /**
     * Same contract as getJSONArray: null for a null object or a missing key, and JSONException
     * when the value is present but not an object.
     */
    private fun getJSONObject(key: String, json: JSONObject?): JSONObject? {
        if (json == null) {
            return null
        }

        return if (json.has(key)) {
            json.getJSONObject(key)
        } else null
    }

    /**
     * Null when the key is absent; a present but unparseable color makes Color.parseColor throw
     * IllegalArgumentException instead of returning null.
     */
    private fun getOptColor(key: String, json: JSONObject): Int? {
        return if (json.has(key)) {
            Color.parseColor(getColorString(key, json))
        } else null
    }

    /**
     * The three reserved tab names that parseTabConfigs moves out of the regular tab list into
     * SpecialTabsConfiguration; the match is exact and case-sensitive.
     */
    private fun isSpecialTab(name: String): Boolean {
        return arrayListOf(
            "_bookmarks_",
            "_downloads_",
            "_settings_"
        ).contains(name)
    }

    /**
     * Deep-merges two objects into a new one in which primary wins; when one side is null, the
     * other object itself is returned. Worked case: primary {"a":1,"o":{"x":1}} and secondary
     * {"a":2,"b":3,"o":{"y":2}} give {"a":1,"o":{"x":1,"y":2},"b":3}.
     */
    private fun mergeJSONDict(primary: JSONObject?, secondary: JSONObject?): JSONObject? {
        if (primary == null && secondary == null) {
            return null
        } else if (primary == null) {
            return secondary
        } else if (secondary == null) {
            return primary
        }

        // A linked set keeps primary's keys first, then adds keys found only in secondary, and
        // drops duplicates so each key is written once.
        val keys = linkedSetOf<String>()
        primary.keys().forEach {
            keys.add(it)
        }
        secondary.keys().forEach {
            keys.add(it)
        }

        return JSONObject().apply {
            keys.forEach { key ->
                var primaryValue = if (primary.has(key)) {
                    primary.get(key)
                } else {
                    null
                }
                val secondaryValue = if (secondary.has(key)) {
                    secondary.get(key)
                } else {
                    null
                }

                // An explicit JSON null in primary is JSONObject.NULL, a non-null object, so it
                // still wins over secondary; only a key absent from primary takes secondary's
                // value.
                if (primaryValue == null) {
                    put(key, secondaryValue)
                } else {
                    // Values are merged recursively only when both sides are objects; an array or
                    // scalar in primary replaces secondary's value wholesale. The exact class
                    // comparison limits merging to plain JSONObject instances on the primary side.
                    if (primaryValue.javaClass === JSONObject::class.java && secondaryValue is JSONObject) {
                        primaryValue = mergeJSONDict(primaryValue as JSONObject, secondaryValue as JSONObject)
                    }
                    put(key, primaryValue)
                }
            }
        }
    }

    /**
     * Starts from fixed browser colors and resource-based paymeter colors, then applies settings
     * from mergeJSONDict(optNewsConfig, json), where the first argument wins. parseTabConfigs
     * passes a tab's news_feed_config first and the root news object second, so tab values
     * override news values. parseNewsConfig passes null first, so only the news object is used.
     */
    private fun parseArticlesDisplayConfig(optNewsConfig: JSONObject?, json: JSONObject?): NewsArticlesDisplayConfiguration {
        // Each default is ColorGroup(dark, light): the background is black in dark mode and white
        // in light mode, and the tint is the reverse.
        var articleBrowserBackgroundColor = ColorGroup(Color.parseColor("#000000"), Color.parseColor("#FFFFFF"))
        var articleBrowserTintColor = ColorGroup(Color.parseColor("#FFFFFF"), Color.parseColor("#000000"))
        var articleBrowserForegroundColor = ColorGroup(Color.parseColor("#B5B5B5"), Color.parseColor("#4A4A4A"))
        var articleBrowserDividerColor = ColorGroup(Color.parseColor("#141414"), Color.parseColor("#EBEBEB"))
        var articleCloseModeRawValue = ArticleCloseMode.CLOSE_BUTTON.value
        var showArticleCounter = false
        var paymeterBackgroundColor = ColorGroup(context.getColor(R.color.m_paywall_meter_strip_background))
        var paymeterTextColor = ColorGroup(context.getColor(R.color.m_paywall_meter_strip_text))
        var allowWebViewUserZoom = false

        // When both inputs are null, the merge is null and every default above is returned
        // untouched.
        mergeJSONDict(optNewsConfig, json)?.let { config ->
            articleBrowserBackgroundColor = colorGroupParser("article_browser_background_color", config, articleBrowserBackgroundColor)
            articleBrowserTintColor = colorGroupParser("article_browser_tint_color", config, articleBrowserTintColor)
            articleBrowserForegroundColor = colorGroupParser("article_browser_foreground_color", config, articleBrowserForegroundColor)
            articleBrowserDividerColor = colorGroupParser("article_browser_divider_color", config, articleBrowserDividerColor)

            // getJSONObject throws if article_display is present but not an object, which aborts
            // the whole parse call.
            if (config.has("article_display")) {
                config.getJSONObject("article_display").let { articleDisplay ->
                    if (articleDisplay.has("article_close_mode")) {
                        val modeString: String = articleDisplay.getString("article_close_mode")
                        try {
                            // The string is uppercased to match enum names, so "close_button"
                            // finds CLOSE_BUTTON. An unknown name throws, the exception is caught
                            // and logged, and the default value is kept.
                            articleCloseModeRawValue = ArticleCloseMode.valueOf(modeString.uppercase()).value
                        } catch (e: Exception) {
                            // Unsupported case
                            Log.warn("article_close_mode = $articleCloseModeRawValue not supported")
                        }
                    }

                    // An absent key means false; a value that cannot be read as a boolean makes
                    // getBoolean throw.
                    showArticleCounter = if (articleDisplay.has("show_article_counter")) {
                        articleDisplay.getBoolean("show_article_counter")
                    } else {
                        false
                    }

                    allowWebViewUserZoom = articleDisplay.optBoolean("webview_allow_user_zoom", false)

                    // The paymeter colors are read only from article_display, with the resource
                    // colors above as fallback.
                    paymeterBackgroundColor = getColorWithFallBack("paymeter_background_color", articleDisplay, paymeterBackgroundColor)
                    paymeterTextColor = getColorWithFallBack("paymeter_text_color", articleDisplay, paymeterTextColor)
                    // These four repeat the top-level browser colors parsed above, so a color
                    // inside article_display overrides the same key at the top level of the merged
                    // object.
                    articleBrowserBackgroundColor = colorGroupParser("article_browser_background_color", articleDisplay, articleBrowserBackgroundColor)
                    articleBrowserTintColor = colorGroupParser("article_browser_tint_color", articleDisplay, articleBrowserTintColor)
                    articleBrowserForegroundColor = colorGroupParser("article_browser_foreground_color", articleDisplay, articleBrowserForegroundColor)
                    articleBrowserDividerColor = colorGroupParser("article_browser_divider_color", articleDisplay, articleBrowserDividerColor)
                }
            }
        }

        // The four browser colors are passed positionally, so their order must match the
        // constructor.
        return NewsArticlesDisplayConfiguration(
            articleBrowserBackgroundColor,
            articleBrowserTintColor,
            articleBrowserForegroundColor,
            articleBrowserDividerColor,
            showArticleCounter = showArticleCounter,
            paymeterBackgroundColor = paymeterBackgroundColor,
            paymeterTextColor = paymeterTextColor,
            articleCloseModeRawValue = articleCloseModeRawValue,
            allowWebViewUserZoom = allowWebViewUserZoom
        )
    }

    /**
     * Only the presence of books_config matters: its contents are not read, and an absent key
     * leaves hasBooksConfig as it already was.
     */
    private fun parseBooksConfig(appConfig: AppConfig, json: JSONObject) {
        if (json.has("books_config")) {
            appConfig.hasBooksConfig = true
        }
    }

    /**
     * Without a bottom_tab_bar_configuration object, the default configuration is stored. With
     * one, each color may be null, because colorGroupParser is called without a fallback.
     */
    private fun parseBottomTabBarConfiguration(appConfig: AppConfig, json: JSONObject) {
        if (!json.has("bottom_tab_bar_configuration")) {
            appConfig.bottomTabBarConfiguration = BottomTabBarConfiguration.defaultConfig()
            return
        }

        val bottomTabBarConfigJson: JSONObject = json.getJSONObject("bottom_tab_bar_configuration")
        val bottomTabBarConfiguration = BottomTabBarConfiguration(
            backgroundColor = colorGroupParser("background_color", bottomTabBarConfigJson),
            activeColor = colorGroupParser("active_icon_color", bottomTabBarConfigJson),
            inactiveColor = colorGroupParser("inactive_icon_color", bottomTabBarConfigJson),
            fontName = bottomTabBarConfigJson.optString("font_name").ifNotNullOrBlank(),
            fontSize = if (bottomTabBarConfigJson.has("font_size")) {
                // getDouble throws if font_size is not numeric, which aborts parse; a present
                // value is narrowed to Float.
                bottomTabBarConfigJson.getDouble("font_size")?.toFloat()
            } else null,
            separatorBarColor = colorGroupParser("separator_color", bottomTabBarConfigJson),
            hideTitles = bottomTabBarConfigJson.optBoolean("hide_titles", false),
        )
        appConfig.bottomTabBarConfiguration = bottomTabBarConfiguration
    }

    /**
     * Reads every app color from the root object, each with its own fallback: an Android color
     * resource or Color.TRANSPARENT. The result is grouped into AppColorConfiguration and stored
     * on the AppConfig. parseUIConfiguration later reads the tab bar title colors from there, so
     * this method must run first.
     */
    private fun parseColorsConfiguration(colorsConfiguration: AppConfig, json: JSONObject) {
        val newsTitleColor: ColorGroup = getColorWithFallBack(
            "news_title_color",
            json,
            context.getColor(R.color.m_latest_issues_news_title_color)
        )
        val libraryTintColor: ColorGroup = getColorWithFallBack(
            "library_tint_color",
            json,
            context.getColor(R.color.m_default_color_accent)
        )
        val newsBackgroundColor: ColorGroup = getColorWithFallBack(
            "news_background_color",
            json,
            Color.TRANSPARENT
        )
        val thumbnailTitleColor: ColorGroup = getColorWithFallBack(
            "thumbnail_title_color",
            json,
            context.getColor(R.color.m_main_latest_issues_issue_title_color)
        )
        val libraryBackgroundColor: ColorGroup = getColorWithFallBack(
            "library_background_color",
            json,
            context.getColor(R.color.m_window_bg_color)
        )
        val productBackgroundColor: ColorGroup = getColorWithFallBack(
            "product_background_color",
            json,
            Color.TRANSPARENT
        )
        val primaryButtonTextColor: ColorGroup = getColorWithFallBack(
            "primary_button_text_color",
            json,
            context.getColor(R.color.m_button_text)
        )
        val primaryButtonTintColor: ColorGroup = getColorWithFallBack(
            "primary_button_tint_color",
            json,
            context.getColor(R.color.m_button_background)
        )
        val purchaseButtonTextColor: ColorGroup = getColorWithFallBack(
            "purchase_button_text_color",
            json,
            context.getColor(R.color.m_special_button_text)
        )
        val purchaseButtonTintColor: ColorGroup = getColorWithFallBack(
            "purchase_button_tint_color",
            json,
            context.getColor(R.color.m_special_button_background)
        )
        val mainIssuesBackgroundColor: ColorGroup = getColorWithFallBack(
            "main_issues_background_color",
            json,
            context.getColor(R.color.m_main_latest_issues_gradient_background_2)
        )
        val secondaryIssuesTitleColor: ColorGroup = getColorWithFallBack(
            "secondary_issues_title_color",
            json,
            context.getColor(R.color.m_secondary_latest_issues_title_color)
        )
        val issueDetailBackgroundColor: ColorGroup = getColorWithFallBack(
            "issue_detail_background_color",
            json, Color.TRANSPARENT
        )
        val primaryButtonBackgroundColor: ColorGroup = getColorWithFallBack(
            "primary_button_background_color",
            json,
            Color.TRANSPARENT
        )
        val purchaseButtonBackgroundColor: ColorGroup = getColorWithFallBack(
            "purchase_button_background_color",
            json,
            Color.TRANSPARENT
        )
        val secondaryIssuesBackgroundColor: ColorGroup = getColorWithFallBack(
            "secondary_issues_background_color",
            json,
            Color.TRANSPARENT
        )
        val primaryButtonDisabledTextColor: ColorGroup = getColorWithFallBack(
            "primary_button_disabled_text_color",
            json,
            context.getColor(R.color.m_button_text_disabled)
        )
        val purchaseButtonDisabledTextColor: ColorGroup = getColorWithFallBack(
            "purchase_button_disabled_text_color",
            json,
            context.getColor(R.color.m_special_button_text)
        )
        val librarySegmentedControlTintColor: ColorGroup = getColorWithFallBack(
            "library_segmented_control_tint_color",
            json,
            context.getColor(R.color.m_default_color_accent)
        )
        val primaryButtonHighlightedTextColor: ColorGroup = getColorWithFallBack(
            "primary_button_highlighted_text_color",
            json,
            context.getColor(R.color.m_button_text)
        )
        val purchaseButtonHighlightedTextColor: ColorGroup = getColorWithFallBack(
            "purchase_button_highlighted_text_color",
            json,
            context.getColor(R.color.m_special_button_text)
        )
        // Unlike its neighbours, this call uses colorGroupParser directly with a ColorGroup
        // fallback instead of checking has() first; it returns the fallback whenever the key
        // yields no group.
        val tabBarBackgroundColor: ColorGroup = colorGroupParser(
            "tab_bar_background_color",
            json,
            ColorGroup(context.getColor(R.color.m_tab_bar_background))
        )
        val tabBarTintColor: ColorGroup = getColorWithFallBack(
            "tab_bar_tint_color",
            json,
            context.getColor(R.color.m_tab_bar_title)
        )
        val tabBarSelectionViewColor: ColorGroup = getColorWithFallBack(
            "tab_bar_selection_view_color",
            json,
            context.getColor(R.color.m_tab_bar_indicator)
        )
        val tabBarSelectedItemTitleColor: ColorGroup = getColorWithFallBack(
            "tab_bar_selected_item_title_color",
            json,
            context.getColor(R.color.m_tab_bar_title)
        )
        val tabBarSelectedItemTintColor: ColorGroup = getColorWithFallBack(
            "tab_bar_selected_item_tint_color",
            json,
            context.getColor(R.color.m_tab_bar_indicator)
        )
        val tabBarUnselectedItemTintColor: ColorGroup = getColorWithFallBack(
            "tab_bar_unselected_item_tint_color",
            json,
            context.getColor(R.color.m_tab_bar_title_unselected)
        )
        val tabBarUnselectedItemTitleColor: ColorGroup = getColorWithFallBack(
            "tab_bar_unselected_item_title_color",
            json,
            context.getColor(R.color.m_tab_bar_title_unselected)
        )
        val tabBarSelectionViewBackgroundColor: ColorGroup = getColorWithFallBack(
            "tab_bar_selection_view_background_color",
            json,
            Color.TRANSPARENT
        )

        // Gradient colors are a JSON array of hex strings written without "#", since "#" is
        // prepended before parsing: ["FF0000","0000FF"] gives two colors. Unlike the other colors,
        // these values do not pass through getColorString.
        val mainIssuesBackgroundGradientColors: ArrayList<Int> = arrayListOf()
        if (json.has("main_issues_background_gradient_colors")) {
            getJSONArray("main_issues_background_gradient_colors", json)?.let { array ->
                for (i in 0 until array.length()) {
                    Color.parseColor("#" + array.getString(i)).let { color ->
                        mainIssuesBackgroundGradientColors.add(color)
                    }
                }
            }
        } else {
            // Without the key, the gradient has one transparent stop; a present but empty array
            // gives an empty list instead, and a value that is not an array makes getJSONArray
            // throw.
            mainIssuesBackgroundGradientColors.add(Color.TRANSPARENT)
        }

        // The selected and unselected title colors in this group are what parseUIConfiguration
        // reads for its tab bar text styles.
        val tabBarColorConfiguration = TabBarColorConfiguration(
            tabBarBackgroundColor = tabBarBackgroundColor,
            tabBarTintColor = tabBarTintColor,
            tabBarSelectionViewColor = tabBarSelectionViewColor,
            tabBarSelectedItemTitleColor = tabBarSelectedItemTitleColor,
            tabBarSelectedItemTintColor = tabBarSelectedItemTintColor,
            tabBarUnselectedItemTintColor = tabBarUnselectedItemTintColor,
            tabBarUnselectedItemTitleColor = tabBarUnselectedItemTitleColor,
            tabBarSelectionViewBackgroundColor = tabBarSelectionViewBackgroundColor,
        )

        val readerColorConfiguration = parseReaderColorsConfiguration(json)

        val appColorConfiguration = AppColorConfiguration(
            newsTitleColor = newsTitleColor,
            libraryTintColor = libraryTintColor,
            newsBackgroundColor = newsBackgroundColor,
            thumbnailTitleColor = thumbnailTitleColor,
            libraryBackgroundColor = libraryBackgroundColor,
            productBackgroundColor = productBackgroundColor,
            primaryButtonTextColor = primaryButtonTextColor,
            primaryButtonTintColor = primaryButtonTintColor,
            purchaseButtonTextColor = purchaseButtonTextColor,
            purchaseButtonTintColor = purchaseButtonTintColor,
            mainIssuesBackgroundColor = mainIssuesBackgroundColor,
            secondaryIssuesTitleColor = secondaryIssuesTitleColor,
            issueDetailBackgroundColor = issueDetailBackgroundColor,
            primaryButtonBackgroundColor = primaryButtonBackgroundColor,
            purchaseButtonBackgroundColor = purchaseButtonBackgroundColor,
            secondaryIssuesBackgroundColor = secondaryIssuesBackgroundColor,
            primaryButtonDisabledTextColor = primaryButtonDisabledTextColor,
            purchaseButtonDisabledTextColor = purchaseButtonDisabledTextColor,
            librarySegmentedControlTintColor = librarySegmentedControlTintColor,
            primaryButtonHighlightedTextColor = primaryButtonHighlightedTextColor,
            purchaseButtonHighlightedTextColor = purchaseButtonHighlightedTextColor,
            mainIssuesBackgroundGradientColorsArray = mainIssuesBackgroundGradientColors.toIntArray(),
            tabBarColorConfiguration = tabBarColorConfiguration,
            readerColorConfiguration = readerColorConfiguration
        )

        // Stored only after every color parsed without error, so an exception earlier in this
        // method leaves the previous colorsConfiguration in place.
        colorsConfiguration.colorsConfiguration = appColorConfiguration
    }

    /**
     * The mapping is replaced only when an editions_error_asset_mapping object is present;
     * otherwise the existing value stays.
     */
    private fun parseEditionsErrorAssetMapping(colorsConfiguration: AppConfig, json: JSONObject) {
        json.optJSONObject("editions_error_asset_mapping")?.let {
            colorsConfiguration.editionsErrorAssetMapping = EditionsErrorAssetMapping.parse(it)
        }
    }

    /**
     * Builds the FeedConfig for the news object's news_feed_config. Analytics data and merge
     * settings are read with Jackson; of the article display settings, only the four browser
     * colors come from JSON.
     */
    @Suppress("UNCHECKED_CAST")
    private fun parseFeedConfig(optNewsConfig: JSONObject?): FeedConfig {
        // When there is no config or no analyticsData object, an empty Kotlin map is used, and its
        // toString() is "{}", so Jackson still gets valid JSON and yields an empty map. Any
        // Jackson failure is swallowed and analyticsData stays empty.
        var analyticsData: Map<String, Any> = mapOf()
        (optNewsConfig?.optJSONObject("analyticsData") ?: mapOf<String, Any?>()).let {
            try {
                (ObjectMapper().readValue(it.toString(), HashMap::class.java) as? Map<String, Any>)?.let { data ->
                    analyticsData = data
                }
            } catch (e: Exception) {
                // not supported
            }
        }

        // Same defaults as parseArticlesDisplayConfig, but here the close mode, article counter,
        // paymeter colors and zoom flag are fixed values that are never read from JSON.
        var articleBrowserBackgroundColor = ColorGroup(Color.parseColor("#000000"), Color.parseColor("#FFFFFF"))
        var articleBrowserTintColor = ColorGroup(Color.parseColor("#FFFFFF"), Color.parseColor("#000000"))
        var articleBrowserForegroundColor = ColorGroup(Color.parseColor("#B5B5B5"), Color.parseColor("#4A4A4A"))
        var articleBrowserDividerColor = ColorGroup(Color.parseColor("#141414"), Color.parseColor("#EBEBEB"))
        val articleCloseModeRawValue = "close_button"
        val showArticleCounter = false
        val paymeterBackgroundColor = ColorGroup(context.getColor(R.color.m_paywall_meter_strip_background))
        val paymeterTextColor = ColorGroup(context.getColor(R.color.m_paywall_meter_strip_text))
        val allowWebViewUserZoom = false

        // The browser colors come only from the top level of the feed config; colorGroupParser
        // returns the default when optNewsConfig is null.
        articleBrowserBackgroundColor = colorGroupParser("article_browser_background_color", optNewsConfig, articleBrowserBackgroundColor)
        articleBrowserTintColor = colorGroupParser("article_browser_tint_color", optNewsConfig, articleBrowserTintColor)
        articleBrowserForegroundColor = colorGroupParser("article_browser_foreground_color", optNewsConfig, articleBrowserForegroundColor)
        articleBrowserDividerColor = colorGroupParser("article_browser_divider_color", optNewsConfig, articleBrowserDividerColor)

        val config = NewsArticlesDisplayConfiguration(
            articleBrowserBackgroundColor,
            articleBrowserTintColor,
            articleBrowserForegroundColor,
            articleBrowserDividerColor,
            showArticleCounter = showArticleCounter,
            paymeterBackgroundColor = paymeterBackgroundColor,
            paymeterTextColor = paymeterTextColor,
            articleCloseModeRawValue = articleCloseModeRawValue,
            allowWebViewUserZoom = allowWebViewUserZoom
        )

        // A missing merge object becomes "{}", so Jackson gets an empty object rather than null
        // input. Any mapping error is swallowed and mergeConfig stays null.
        var mergeConfig: NewsFeedMergeConfiguration? = null
        try {
            mergeConfig = ObjectMapper().readValue(
                optNewsConfig?.optJSONObject("merge")?.toString() ?: "{}",
                NewsFeedMergeConfiguration::class.java
            )
        } catch (e: Exception) {
            // not supported
        }

        // The last argument is always an empty set here.
        return FeedConfig(analyticsData, config, mergeConfig, setOf())
    }

    /**
     * Replaces miniplayerConfig only when a miniplayer object exists; each of its four colors may
     * be null, since no fallback is given.
     */
    private fun parseMiniplayerConfiguration(colorsConfiguration: AppConfig, json: JSONObject) {
        json.optJSONObject("miniplayer")?.let {
            colorsConfiguration.miniplayerConfig = MiniplayerConfig(
                backgroundColor = colorGroupParser("background_color", it),
                tintColor = colorGroupParser("tint_color", it),
                progressColor = colorGroupParser("progress_color", it),
                progressBarColor = colorGroupParser("progress_bar_color", it)
            )
            return
        }
    }

    /**
     * Does nothing when the root has no news object, leaving newsConfig as it was. Otherwise it
     * builds NewsConfig from string values, an optional RemoteArticlesConfig and a FeedConfig.
     */
    private fun parseNewsConfig(colorsConfiguration: AppConfig, optNewsConfig: JSONObject?) {
        if (optNewsConfig == null) {
            return
        }

        // The base URL is parsed with java.net.URL, which throws MalformedURLException on bad
        // input and so aborts parse.
        val articlesBaseUrl: RemoteArticlesConfig? = if (optNewsConfig.has("articles_base_url")) {
            URL(optNewsConfig.getString("articles_base_url")).let { url ->
                var articleDisplayConfiguration: NewsArticlesDisplayConfiguration =
                    parseArticlesDisplayConfig(null, optNewsConfig)

                var defaultBrowserBackgroundColor = ColorGroup(Color.parseColor("#000000"), Color.parseColor("#FFFFFF"))
                var defaultTintColor = ColorGroup(Color.parseColor("#FFFFFF"), Color.parseColor("#000000"))
                var defaultForegroundColor = ColorGroup(Color.parseColor("#B5B5B5"), Color.parseColor("#4A4A4A"))
                var defaultDividerColor = ColorGroup(Color.parseColor("#141414"), Color.parseColor("#EBEBEB"))

                // When default_browser_colors exists, the four browser colors are rebuilt from it
                // on top of the fixed defaults above, discarding any browser colors that
                // parseArticlesDisplayConfig found. The counter, paymeter, close mode and zoom
                // values are carried over.
                if (optNewsConfig.has("default_browser_colors")) {
                    optNewsConfig.getJSONObject("default_browser_colors").let {
                        defaultBrowserBackgroundColor = colorGroupParser("article_browser_background_color", it, defaultBrowserBackgroundColor)
                        defaultTintColor = colorGroupParser("article_browser_tint_color", it, defaultTintColor)
                        defaultForegroundColor = colorGroupParser("article_browser_foreground_color", it, defaultForegroundColor)
                        defaultDividerColor = colorGroupParser("article_browser_divider_color", it, defaultDividerColor)
                    }
                    articleDisplayConfiguration = NewsArticlesDisplayConfiguration(
                        defaultBrowserBackgroundColor,
                        defaultTintColor,
                        defaultForegroundColor,
                        defaultDividerColor,
                        articleDisplayConfiguration.showArticleCounter,
                        articleDisplayConfiguration.paymeterBackgroundColor,
                        articleDisplayConfiguration.paymeterTextColor,
                        articleDisplayConfiguration.articleCloseModeRawValue,
                        articleDisplayConfiguration.allowWebViewUserZoom
                    )
                }

                RemoteArticlesConfig(
                    url,
                    articleDisplayConfiguration
                )
            }
        } else {
            null
        }

        // optString returns "" for a missing key, so articlesScriptUrl and the scroll behavior
        // input are empty strings rather than null when absent. The other strings go through
        // ifNotNullOrBlank, which can return null.
        colorsConfiguration.newsConfig = NewsConfig(
            viewTopBarScrollBehavior = ArticleViewTopBarScrollBehavior.parse(optNewsConfig.optString("article_view_top_bar_scroll_behavior")),

            articlesScriptUrl = optNewsConfig.optString("asjs"),
            articleBaseUrlConfig = articlesBaseUrl,
            universalLinkParserJS = optNewsConfig.optString("universal_link_parser_js")
                .ifNotNullOrBlank(),
            feedFilterFunction = optNewsConfig.optString("feed_filter_function")
                .ifNotNullOrBlank(),
            feedConfig = parseFeedConfig(
                optNewsConfig.optJSONObject("news_feed_config")
            ),
            sectionBaseUrl = optNewsConfig.optString("section_base_url")
                .ifNotNullOrBlank()
        )
    }

    /**
     * Replaces oauth2Config only when an oauth2 object is present.
     */
    private fun parseOAuth2Config(config: AppConfig, json: JSONObject) {
        json.optJSONObject("oauth2")?.let {
            config.oauth2Config = OAuth2Config.parse(it)
        }
    }

    /**
     * Reads maggio_reader.active_spread_tint_color from the root; if either key is missing, the
     * selection-frame resource color is used. getJSONObject throws if maggio_reader is not an
     * object.
     */
    private fun parseReaderColorsConfiguration(json: JSONObject): ReaderColorConfiguration {
        val defaultColor = ColorGroup(context.getColor(R.color.m_spread_selection_frame_color))

        val activeSpreadTintColorGroup: ColorGroup = if (json.has("maggio_reader") &&
            json.getJSONObject("maggio_reader").has("active_spread_tint_color")
        ) {
            getColorWithFallBack(
                "active_spread_tint_color",
                json.getJSONObject("maggio_reader"),
                context.getColor(R.color.m_spread_selection_frame_color)
            )
        } else {
            defaultColor
        }

        return ReaderColorConfiguration(
            activeSpreadTintColor = activeSpreadTintColorGroup
        )
    }

    /**
     * Builds externalCmpConfig from the externalCmpConfigJson already held on the AppConfig; it
     * reads nothing from the JSON passed to parse.
     */
    private fun parseSettings(colorsConfiguration: AppConfig) {
        colorsConfiguration.externalCmpConfig = CmpConfig.fromConfig(
            colorsConfiguration.externalCmpConfigJson
        )
    }

    /**
     * Treats appConfig.tabConfigurations as lined up index by index with the tabs_configuration
     * array. Regular tabs take article display and URL content settings from their matching JSON
     * entry and become the new tab array. Tabs with the three reserved names are removed and
     * turned into SpecialTabsConfiguration. A JSON array shorter than the tab array makes
     * getJSONObject throw.
     */
    private fun parseTabConfigs(appConfig: AppConfig, optNewsConfig: JSONObject?, tabsConfig: JSONArray) {
        val tabConfigurations: Array<TabConfiguration> = appConfig.tabConfigurations

        val tabConfigurationsList: ArrayList<TabConfiguration> = arrayListOf()
        tabConfigurations.forEach {
            val name = it.name
            if (!isSpecialTab(name)) {
                tabConfigurationsList.add(it)
            }
        }

        tabConfigurationsList.forEach { tab ->
            val json: JSONObject = tabsConfig.getJSONObject(tabConfigurations.indexOfFirst { it === tab })

            // Only tabs that already have a newsFeedConfig get a display configuration; in the
            // merge, the tab's news_feed_config overrides the root news object.
            if (tab.newsFeedConfig != null) {
                val optNewsFeedConfig = getJSONObject("news_feed_config", json)
                tab.newsFeedConfig?.articlesDisplayConfiguration = parseArticlesDisplayConfig(optNewsFeedConfig, optNewsConfig)
            }

            // Parse URL content configuration
            if (json.has("url_content")) {
                // UrlContent.parse receives the whole tab object, not the url_content value.
                tab.urlContent = UrlContent.parse(json)
            }
        }

        // From here on, the AppConfig holds only regular tabs; the local tabConfigurations still
        // refers to the full original array for the special-tab pass below.
        appConfig.tabConfigurations = tabConfigurationsList.toTypedArray()

        val specialTabConfigurationList: ArrayList<TabConfiguration> = arrayListOf()
        tabConfigurations.forEach {
            val name = it.name
            if (isSpecialTab(name)) {
                specialTabConfigurationList.add(it)
            }
        }

        // A reserved tab missing from the input keeps a null title and pinning 0.
        var specialTabConfigBookmarks = SpecialTabConfig(null, 0)
        var specialTabConfigDownloads = SpecialTabConfig(null, 0)
        var specialTabConfigSettings = SpecialTabConfig(null, 0)

        // If a reserved name appears more than once, the last occurrence wins.
        specialTabConfigurationList.forEach {
            when (it.name ?: "") {
                "_bookmarks_" -> {
                    specialTabConfigBookmarks = SpecialTabConfig(it.title, it.getPinning())
                }
                "_downloads_" -> {
                    specialTabConfigDownloads = SpecialTabConfig(it.title, it.getPinning())
                }
                "_settings_" -> {
                    specialTabConfigSettings = SpecialTabConfig(it.title, it.getPinning())
                }
            }
        }

        appConfig.specialTabsConfiguration = SpecialTabsConfiguration(
            bookmarks = specialTabConfigBookmarks,
            downloads = specialTabConfigDownloads,
            settings = specialTabConfigSettings
        )
    }

    /**
     * Returns null when there is no title object or its colors cannot be parsed. An empty or
     * missing font becomes "default", and the size defaults to 16. An absent article or section
     * object gives "passthrough"; one without a case key gives "", which parseCase also maps to
     * PASS_THROUGH.
     */
    private fun parseTitleConfig(json: JSONObject): TitleConfig? {
        val titleJson = json.optJSONObject("title") ?: return null
        val font = titleJson.optString("font").ifEmpty { "default" }
        val size = titleJson.optInt("size", 16)
        val colors = colorGroupParser("colors", titleJson) ?: return null
        val articleCase = titleJson.optJSONObject("article")?.optString("case") ?: "passthrough"
        val sectionCase = titleJson.optJSONObject("section")?.optString("case") ?: "passthrough"
        return TitleConfig(
            font,
            size,
            colors,
            ArticleConfig(parseCase(articleCase)),
            SectionConfig(parseCase(sectionCase)),
        )
    }

    /**
     * Only the exact lowercase "upper" selects UPPER; "UPPER" or any other value gives
     * PASS_THROUGH.
     */
    private fun parseCase(value: String): CaseMode {
        return when (value) {
            "upper" -> CaseMode.UPPER
            else -> CaseMode.PASS_THROUGH
        }
    }

    /**
     * A search button needs an icon, a search_base_url and icon_colors. If either string is
     * missing the result is null, because optString returns "" for absent keys.
     */
    private fun parseToBarSearchConfig(json: JSONObject): SearchConfig? {
        val searchJson = json.optJSONObject("search") ?: return null
        val icon = searchJson.optString("icon")
        val baseUrl = searchJson.optString("search_base_url")
        val colors = colorGroupParser("icon_colors", searchJson) ?: return null
        return if (icon.isNullOrEmpty() || baseUrl.isNullOrEmpty()) {
            null
        } else {
            SearchConfig(icon, baseUrl, colors)
        }
    }

    /**
     * Reads json[frame] as a button with an icon name and icon_colors, and returns null unless
     * both are present; frame is the key, such as "share" or "selected".
     */
    private fun parseTopBarButtonConfig(frame: String, json: JSONObject): ButtonConfig? {
        val json = json.optJSONObject(frame) ?: return null
        val icon = json.optString("icon")
        val colors = colorGroupParser("icon_colors", json) ?: return null
        return if (icon.isNullOrEmpty()) {
            null
        } else {
            ButtonConfig(icon, colors)
        }
    }

    /**
     * Without a top_bar object nothing is stored, and a warning is logged if the navigation mode
     * asks for buttons. Otherwise every part is parsed from top_bar and replaces topBarConfig in
     * one assignment.
     */
    private fun parseTopBarConfiguration(config: AppConfig, json: JSONObject) {
        if (!json.has("top_bar")) {
            if (config.getNavigationMode() == NavigationMode.WITH_BUTTONS) {
                Log.warn("Navigation mode specified as with_buttons, but no top_bar config found")
            }
            return
        }

        val topBarJson: JSONObject = json.getJSONObject("top_bar")
        val backgroundColor: ColorGroup = colorGroupParser("background_color", topBarJson, ColorGroup.defaultBackground)
        val buttonColor: ColorGroup = colorGroupParser("back_button_colors", topBarJson, ColorGroup.defaultForeground)
        val logo = topBarJson.optString("logo", "AppLogo-48h")
        // -1 marks absence, so any negative value becomes null: a logo_width of 0 stays 0, while
        // -5 or a missing key gives null.
        val logoWidth = topBarJson.optInt("logo_width", -1).takeIf { it >= 0 }
        val logoBarHeight = topBarJson.optInt("logo_bar_height", -1).takeIf { it >= 0 }
        // The raw alignment is lowercased and trimmed before it is compared with each entry's
        // stringValue, so " ABC " is compared as "abc"; no match or no key gives CENTER.
        val buttonAlignmentRawValue: TopBarButtonAlignment =
            topBarJson.optStringOrNull("logo_bar_button_alignment")?.let { raw ->
                TopBarButtonAlignment.entries.firstOrNull { it.stringValue == raw.lowercase().trim() }
            }
                ?: TopBarButtonAlignment.CENTER
        val buttonWidth = topBarJson.optInt("button_width", -1).takeIf { it >= 0 }
        val buttonSpacing = topBarJson.optInt("button_spacing", -1).takeIf { it >= 0 }
        val search = parseToBarSearchConfig(topBarJson)
        val settings = parseTopBarButtonConfig("settings", topBarJson)
        val notifications = parseTopBarButtonConfig("notifications", topBarJson)
        val share = parseTopBarButtonConfig("share", topBarJson)
        val bookmarkToggle = parseTopBarToggleButtonConfig("bookmark", topBarJson)
        val actionsMenu = parseTopBarButtonConfig("actions_menu", topBarJson)
        val podcast = parseTopBarButtonConfig("podcast", topBarJson)
        val titleConfig: TitleConfig? = parseTitleConfig(topBarJson)

        // The arguments are positional, with buttonColor before backgroundColor, so their order
        // must follow the TopBarConfig constructor.
        config.topBarConfig = TopBarConfig(
            buttonColor,
            backgroundColor,
            logo,
            logoWidth,
            logoBarHeight,
            buttonAlignmentRawValue,
            buttonWidth,
            buttonSpacing,
            search,
            settings,
            notifications,
            share,
            bookmarkToggle,
            actionsMenu,
            podcast,
            titleConfig
        )
    }

    /**
     * A toggle needs both "selected" and "unselected" buttons, each with its own icon and
     * icon_colors; if either is missing, the whole toggle is null.
     */
    private fun parseTopBarToggleButtonConfig(frame: String, json: JSONObject): ToggleButtonConfig? {
        val json = json.optJSONObject(frame) ?: return null
        val selected = parseTopBarButtonConfig("selected", json) ?: return null
        val unselected = parseTopBarButtonConfig("unselected", json) ?: return null
        return ToggleButtonConfig(selected, unselected)
    }

    /**
     * Reads tab bar sizes and fonts with defaults of 2, 20, 20 and 18.0, then builds
     * AppUiConfiguration. The title colors come from the colorsConfiguration stored by
     * parseColorsConfiguration and fall back to ColorGroup(0) if it is missing.
     */
    private fun parseUIConfiguration(colorsConfiguration: AppConfig, json: JSONObject) {
        val tabBarSelectionViewHeight = json.optInt("tab_bar_selection_view_height", 2)
        val tabBarViewTopPadding = json.optInt("tab_bar_view_top_padding", 20)
        val tabBarViewBottomPadding = json.optInt("tab_bar_view_bottom_padding", 20)

        val tabBarSelectedItemTitleFontName: String? = json.optString("tab_bar_selected_item_title_font_name")
            .ifNotNullOrBlank()
        val tabBarSelectedItemTitleFontSize: Float = json.optDouble("tab_bar_selected_item_title_font_size", 18.0).toFloat()
        val tabBarSelectedItemTitleFontWeight: String? = json.optString("tab_bar_selected_item_title_font_weight")
            .ifNotNullOrBlank()

        val tabBarUnselectedItemTitleFontName: String? = json.optString("tab_bar_unselected_item_title_font_name")
            .ifNotNullOrBlank()
        val tabBarUnselectedItemTitleFontSize: Float = json.optDouble("tab_bar_unselected_item_title_font_size", 18.0).toFloat()
        val tabBarUnselectedItemTitleFontWeight: String? = json.optString("tab_bar_unselected_item_title_font_weight")
            .ifNotNullOrBlank()

        // Typefaces are passed as lambdas, so typefaceWith runs only when the style invokes them,
        // not during parsing.
        colorsConfiguration.appUiConfiguration = AppUiConfiguration(
            tabBarSelectionViewHeight,
            tabBarViewTopPadding,
            tabBarViewBottomPadding,
            TextViewStyle(
                { typefaceWith(tabBarSelectedItemTitleFontName, tabBarSelectedItemTitleFontWeight) },
                tabBarSelectedItemTitleFontSize,
                color = colorsConfiguration.colorsConfiguration?.tabBarColorConfiguration?.tabBarSelectedItemTitleColor ?: ColorGroup(0)
            ),
            TextViewStyle(
                { typefaceWith(tabBarUnselectedItemTitleFontName, tabBarUnselectedItemTitleFontWeight) },
                tabBarUnselectedItemTitleFontSize,
                color = colorsConfiguration.colorsConfiguration?.tabBarColorConfiguration?.tabBarUnselectedItemTitleColor ?: ColorGroup(0)
            )
        )
    }

    /**
     * Called from parse after the tab parsing, so these three are skipped too when
     * tabs_configuration is missing.
     */
    private fun parseUiSettings(colorsConfiguration: AppConfig, json: JSONObject) {
        parseTopBarConfiguration(colorsConfiguration, json)
        parseBottomTabBarConfiguration(colorsConfiguration, json)
        parseMiniplayerConfiguration(colorsConfiguration, json)
    }

    /**
     * A font name takes precedence over a weight. Known weights map to sans-serif families; a null
     * weight, or an unknown one such as "medium", gives sans-serif-regular.
     */
    private fun typefaceWith(name: String?, weight: String?): Typeface {
        if (name != null) {
            return typefaceFromName(name)
        }

        weight?.let {
            when (weight) {
                "regular" -> {
                    return Typeface.create("sans-serif-regular", Typeface.NORMAL)
                }
                "bold" -> {
                    return Typeface.create("sans-serif-bold", Typeface.NORMAL)
                }
                "light" -> {
                    return Typeface.create("sans-serif-light", Typeface.NORMAL)
                }
                "thin" -> {
                    return Typeface.create("sans-serif-thin", Typeface.NORMAL)
                }
            }
        } ?: run {
            // The elvis branch runs only for a null weight. When a weight is set but unmatched,
            // the when yields Unit, not null, so control reaches the final return below.
            return Typeface.create("sans-serif-regular", Typeface.NORMAL)
        }

        return Typeface.create("sans-serif-regular", Typeface.NORMAL)
    }

    /**
     * Entry point. Invalid JSON text throws in the JSONObject constructor, so nothing is stored.
     * Colors and UI settings are parsed first; without tabs_configuration the method returns there
     * and skips news, tabs, settings, top bar, bottom bar, miniplayer, books, OAuth2 and error
     * assets.
     */
    fun parse(json: String, appConfig: AppConfig) {
        try {
            val rootJsonObject = JSONObject(json)

            parseColorsConfiguration(appConfig, rootJsonObject)
            parseUIConfiguration(appConfig, rootJsonObject)

            val newsJsonConfig: JSONObject? = getJSONObject("news", rootJsonObject)
            // This early return logs nothing, unlike a thrown exception.
            val feedConfig: JSONArray = getJSONArray("tabs_configuration", rootJsonObject) ?: return

            parseNewsConfig(appConfig, newsJsonConfig)
            parseTabConfigs(appConfig, newsJsonConfig, feedConfig)
            parseSettings(appConfig)

            parseUiSettings(appConfig, rootJsonObject)
            parseBooksConfig(appConfig, rootJsonObject)
            parseOAuth2Config(appConfig, rootJsonObject)
            parseEditionsErrorAssetMapping(appConfig, rootJsonObject)
        } catch (e: Exception) {
            // Every failure, from malformed JSON to a bad color or URL, ends here; steps that
            // already ran keep their results on the AppConfig.
            Log.error(e)
        }
    }

}
