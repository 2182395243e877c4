/*
 * Supplies the pages, titles, tab views and tab groups for a pager-backed library screen, all
 * driven by one array of tab configurations. setTabConfigurations stores that array and the
 * special-tab settings, refreshes the pager and tells the listener whether anything changed; until
 * it is called, the adapter has zero pages. Each position is first checked against reserved
 * identifiers for bookmarks, downloads and settings, then classified by which fields of its
 * configuration are set, and that choice picks the fragment, title, view and group. Live fragments
 * are tracked by position from creation until destroyItem, so getFragmentAt can reach them.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.editions.bookmarks.EditionBookmarksFragment
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragmentConfig
import fi.selbenix.maggio.library.ui.editions.product.EditionsProductFragment
import fi.selbenix.maggio.library.ui.editions.springboard.EditionsSpringboardFragment
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import fi.selbenix.maggio.library.util.LocaleContext

/** Library page adapter.
 *
 * The group ID passed in the constructor is handed on to the news tabs.
 */
class LibraryPageAdapter(
    private val localeContext: LocaleContext,
    fm: FragmentManager,
    private val context: Context,
    private val listener: Callbacks,
    private val groupId: String,
    isEditionsEnabled: Boolean
) : FragmentStatePagerAdapter(fm) {

    /**
     * Invoked at the end of every setTabConfigurations call; sendToView is true only when the
     * content differs from the previous set and this is not the first set.
     */
    interface Callbacks {
        fun onPagesChanged(sendToView: Boolean)
    }

    /**
     * Built in init and delegating to this adapter's own methods, so it always answers from the
     * current configuration.
     */
    val tabTitleProvider: TabTitleProvider
    /**
     * Null until the first setTabConfigurations; while null, getCount is 0 and every
     * reserved-position check is false.
     */
    private var tabConfigurations: Array<TabConfiguration>? = null
    /**
     * Overrides title and pinning for the three reserved tabs; missing values fall back to string
     * resources, bundled icons and pinning 2.
     */
    private var specialTabConfigurations: SpecialTabsConfiguration? = null
    /**
     * Stays true until the first setTabConfigurations finishes, so that first call never reports a
     * change to the listener.
     */
    private var firstTabsSet = true

    // Advanced by the previous tab count whenever the tab configuration changes.
    private var itemIdentifierStart = 0
    /**
     * Keyed by pager position; filled by getItem and instantiateItem and cleared per position by
     * destroyItem.
     */
    private val registeredFragments = SparseArray<Fragment>()
    /**
     * Checked by every editions fragment factory before it builds a fragment.
     */
    private var isEditionsEnabled = isEditionsEnabled

    init {
        tabTitleProvider = object : TabTitleProvider {
            override fun getCount(): Int {
                return this@LibraryPageAdapter.count
            }

            // Reserved tabs use their special pinning, defaulting to 2 (right); ordinary tabs use
            // their own pinning when the position is in range; anything else is centered. For
            // example, bookmarks with no special config land in the right group.
            override fun getTabGroup(position: Int): TabGroup {
                return if ((positionIsBookmarks(position))) {
                    pinningToTabGroup(specialTabConfigurations?.bookmarks?.pinning ?: 2)
                } else if (positionIsDownloads(position)) {
                    pinningToTabGroup(specialTabConfigurations?.downloads?.pinning ?: 2)
                } else if (positionIsSettings(position)) {
                    pinningToTabGroup(specialTabConfigurations?.settings?.pinning ?: 2)
                } else {
                    tabConfigurations?.let {
                        if (position < it.size) {
                            return pinningToTabGroup(it[position].getPinning())
                        }
                    }

                    TabGroup.TAB_GROUP_CENTER
                }
            }

            override fun getTitle(position: Int): String {
                return getPageTitle(position).toString()
            }

            override fun getTitleView(position: Int): View {
                return getViewForIndex(position)
            }
        }
    }

    /**
     * Read from Provider on every access rather than cached.
     */
    private val assetPack: AssetPack?
        get() = Provider.static.assetPackProvider.assetPack

    /**
     * Linear scan returning the first index whose identifier matches; POSITION_NONE when nothing
     * is set or nothing matches.
     */
    fun getItemPosition(tabIdentifier: String): Int {
        val configurations = this.tabConfigurations ?: return POSITION_NONE
        val n = configurations.size
        for (i in 0 until n) {
            if (tabIdentifier == configurations[i].identifier) {
                return i
            }
        }
        return POSITION_NONE
    }

    /**
     * The pager calls this after notifyDataSetChanged to decide whether an existing fragment may
     * stay. Non-settings fragments must implement TabConfigEquality and report the position they
     * were built for; they are kept only if the configuration now at that position still matches.
     */
    override fun getItemPosition(fragment: Any): Int {
        if (fragment is SettingsPageFragment) {
            // The settings page is found by its reserved identifier, so it keeps its fragment even
            // if its position moved.
            return indexOfFragmentById("_settings_")
        }

        val tabConfigurations = tabConfigurations
        if (tabConfigurations != null) {
            if (tabConfigurations.size == 0) {
                Log.warn("asked for position of ProductsFragment when no products loaded?, " +
                    "fragment: $fragment")
                return POSITION_NONE
            }
            if (fragment !is TabConfigEquality) {
                Log.warn("Fragment type not supported, fragment: $fragment")
                return POSITION_NONE
            }
            val position = fragment.position
            if (position >= tabConfigurations.size) {
                Log.warn("Fragment does not have an associated tab configuration")
                return POSITION_NONE
            }
            // Example: a fragment built for position 3 whose configuration at 3 has changed gets
            // POSITION_NONE, so the pager drops it and calls getItem(3) again.
            return if (fragment.matches(tabConfigurations[position])) position else POSITION_NONE
        } else {
            return POSITION_NONE
        }
    }

    /**
     * Called by the pager when no fragment exists for the position. An unsupported tab type yields
     * a plain empty Fragment so the pager always gets a page, but that placeholder is not
     * registered.
     */
    override fun getItem(position: Int): Fragment {
        val fragment = createFragment(position)
        fragment?.also {
            registeredFragments.put(position, it)
        }
        return fragment ?: Fragment()
    }

    /**
     * Reserved identifiers win over configuration fields. For ordinary tabs the first matching
     * field in order mainProductTags, news, urlContent, productTags, springboardConfig decides the
     * type, so a tab with both mainProductTags and productTags becomes a latest-editions page.
     */
    private fun createFragment(position: Int): Fragment? {
        if (positionIsBookmarks(position)) {
            return makeBookmarks()
        } else if (positionIsDownloads(position)) {
            return makeDownloads()
        } else if (positionIsSettings(position)) {
            return SettingsPageFragment.newInstance()
        } else {
            tabConfigurations?.also { tabConfigurations ->
                val tabConfiguration = tabConfigurations[position]

                @Suppress("ComplexCondition")
                if (tabConfiguration.mainProductTags != null) {
                    return makeLatestIssuesFragment(position, tabConfiguration)
                } else if (tabConfiguration.isNewsTab()) {
                    return News3000Fragment.newInstance(
                        position = position,
                        newsFeedClientConfiguration = tabConfiguration.newsFeedConfig,
                        groupId = groupId,
                        section = tabConfiguration.name)
                } else if (tabConfiguration.urlContent != null) {
                    val urlContent = tabConfiguration.urlContent!!
                    // The URL goes through the analytics decorator when one is registered; if
                    // there is none or it returns null, the raw URL is used.
                    val url = UrlAnalyticsDecoratorHolder.decorator()?.run {
                        decorateUrl(urlContent.url.toString())
                    } ?: urlContent.url.toString()
                    return WebFragment.createWebFragment(
                        url,
                        position,
                        navigationSource = NavigationSource.SectionFront(tabConfiguration.name),
                        updateFrontTab = false,
                        urlContentTokenFragmentKey = urlContent.tokenFragmentKey,
                        requestToken = urlContent.requestToken)
                } else if (tabConfiguration.productTags != null) {
                    return makeProductFragment(position, tabConfiguration.productTags!!)
                } else if (tabConfiguration.springboardConfig != null) {
                    // Springboard tabs are resolved against the full configuration array, not just
                    // this tab.
                    val springboardTabs = getSpringboardTabs(
                        tabConfiguration.springboardConfig!!,
                        tabConfigurations)
                    return makeSpringboardFragment(
                        position,
                        tabConfiguration.springboardConfig!!,
                        springboardTabs)
                } else {
                    // unsupported tab type
                }
            }
        }

        return null
    }

    /**
     * For each entry of the springboard's productTags, takes the first tab configuration whose
     * productTags contains it and stops searching for that entry. Result follows springboard
     * order; entries matching no tab are skipped, and one tab can appear more than once if it
     * matches several entries.
     */
    private fun getSpringboardTabs(
        config: SpringboardConfig,
        tabConfigurations: Array<TabConfiguration>
    ): List<SpringboardTab> {
        val tabs = ArrayList<SpringboardTab>()
        for (tagSet in config.productTags) {
            for (tabConfiguration in tabConfigurations) {
                val productTags = tabConfiguration.productTags
                if (productTags != null && productTags.contains(tagSet)) {
                    tabs.add(SpringboardTab(tabConfiguration.identifier, productTags))
                    break
                }
            }
        }
        return tabs
    }

    /**
     * A reserved tab with a special title gets an empty TextView; otherwise it gets an ImageView
     * showing the asset-pack icon, falling back to a bundled drawable. Ordinary tabs always get an
     * empty TextView.
     */
    private fun getViewForIndex(position: Int): View {
        val resources = this.context.resources

        return if (positionIsBookmarks(position)) {
            if (specialTabConfigurations?.bookmarks?.title != null) {
                TextView(context)
            } else {
                ImageView(context).apply {
                    // The return inside let exits getViewForIndex with the asset icon, skipping
                    // the bundled fallback below.
                    assetPack?.getDrawable("bookmark-tabbar-icon.png")?.let { drawable ->
                        setImageDrawable(drawable)
                        return this
                    }
                    setImageDrawable(ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_bookmark_black_24dp,
                        null))
                }
            }
        } else if (positionIsDownloads(position)) {
            if (specialTabConfigurations?.downloads?.title != null) {
                TextView(context)
            } else {
                ImageView(context).apply {
                    // Same early return as for bookmarks, using the archive icon.
                    assetPack?.getDrawable("archive-tabbar-icon.png")?.let { drawable ->
                        setImageDrawable(drawable)
                        return this
                    }
                    setImageDrawable(ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_archive_black_24dp,
                        null))
                }
            }
        } else if (positionIsSettings(position)) {
            if (specialTabConfigurations?.settings?.title != null) {
                TextView(context)
            } else {
                ImageView(context).apply {
                    // Same early return as for bookmarks, using the settings icon.
                    assetPack?.getDrawable("settings-tabbar-icon.png")?.let { drawable ->
                        setImageDrawable(drawable)
                        return this
                    }
                    setImageDrawable(ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_settings_black_24dp,
                        null))
                }
            }
        } else {
            TextView(context)
        }
    }

    private fun indexOfFragmentById(id: String): Int {
        // indexOfFirst gives -1 when absent, mapped to POSITION_NONE; an unset array also gives
        // POSITION_NONE.
        return tabConfigurations?.indexOfFirst { it.identifier == id }?.takeIf { it != -1 }
            ?: POSITION_NONE
    }

    private fun makeBookmarks(): Fragment {
        // Editions-backed pages throw when editions are disabled, so configurations containing
        // such tabs must only be supplied with the flag on.
        if (!isEditionsEnabled) throw IllegalStateException("Editions SDK is not enabled")

        return EditionBookmarksFragment()
    }

    private fun makeDownloads(): Fragment {
        if (!isEditionsEnabled) throw IllegalStateException("Editions SDK is not enabled")

        return DownloadedEditionsFragment()
    }

    private fun makeLatestIssuesFragment(
        position: Int,
        tabConfiguration: TabConfiguration
    ): Fragment {
        if (!isEditionsEnabled) throw IllegalStateException("Editions SDK is not enabled")

        // Non-null because createFragment only calls this after checking mainProductTags.
        val mainProductTags = tabConfiguration.mainProductTags!!.toList()
        val secondaryProductTags = tabConfiguration.secondaryProductTags?.toList()
        val publishDateProductTags = tabConfiguration.publishDateAdditionalSecondaryProductTags
            ?.toList()

        return LatestEditionsFragment.newInstance(
            LatestEditionsFragmentConfig(
                mainProducts = mainProductTags,
                secondaryProducts = secondaryProductTags,
                publishDateAdditionalSecondaryProducts = publishDateProductTags,
                publishDateTimezone = tabConfiguration.publishDateTimezone
            ),
            position = position
        )
    }

    private fun makeProductFragment(position: Int, productTags: Array<String>): Fragment {
        if (!isEditionsEnabled) throw IllegalStateException("Editions SDK is not enabled")

        return EditionsProductFragment.newInstance(productTags, position)
    }

    private fun makeSpringboardFragment(
        position: Int,
        config: SpringboardConfig,
        tabs: List<SpringboardTab>
    ): Fragment {
        if (!isEditionsEnabled) throw IllegalStateException("Editions SDK is not enabled")

        return EditionsSpringboardFragment.newInstance(config, tabs, position)
    }

    /**
     * Pinning 1 maps to left, 2 to right, and any other value, including 0 or negatives, to
     * center.
     */
    private fun pinningToTabGroup(pinning: Int): TabGroup {
        return when (pinning) {
            1 -> TabGroup.TAB_GROUP_LEFT
            2 -> TabGroup.TAB_GROUP_RIGHT
            else -> TabGroup.TAB_GROUP_CENTER
        }
    }

    private fun positionIsBookmarks(position: Int): Boolean {
        return positionIsId(position, "_bookmarks_")
    }

    private fun positionIsDownloads(position: Int): Boolean {
        return positionIsId(position, "_downloads_")
    }

    /**
     * True when the identifier at position equals id; false for an unset or empty array. For a
     * non-empty array, position must lie within it.
     */
    private fun positionIsId(position: Int, id: String): Boolean {
        return tabConfigurations?.let {
            if (it.isEmpty()) {
                false
            } else {
                it[position].identifier == id
            }
        } ?: false
    }

    private fun positionIsSettings(position: Int): Boolean {
        return positionIsId(position, "_settings_")
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Super returns the cached fragment or one from getItem; registering here also covers
        // fragments the state adapter restores from saved state, which never pass through getItem.
        val item = super.instantiateItem(container, position)
        (item as? Fragment)?.also {
            registeredFragments.put(position, it)
        }
        return item
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        super.destroyItem(container, position, obj)
        // Keeps the map limited to pages the pager currently holds.
        registeredFragments.remove(position)
    }

    /**
     * Requests a pager refresh; any IllegalStateException thrown during it is swallowed and the
     * call returns normally.
     */
    fun clear() {
        try {
            notifyDataSetChanged()
        } catch (e: IllegalStateException) {
            // Ignored.
        }
    }

    override fun getCount(): Int {
        // Page count is exactly the configuration array size, reserved tabs included.
        return tabConfigurations?.size ?: 0
    }

    /**
     * Reserved tabs prefer their special title and fall back to a localized resource string;
     * ordinary tabs use their name, or an empty string when the name is null or the position is
     * out of range.
     */
    override fun getPageTitle(position: Int): CharSequence {
        when {
            positionIsBookmarks(position) -> {
                return specialTabConfigurations?.bookmarks?.title ?:
                    localeContext.getString(R.string.ui_tab_title_bookmarks)
            }
            positionIsDownloads(position) -> {
                return specialTabConfigurations?.downloads?.title ?:
                    localeContext.getString(R.string.ui_tab_title_downloads)
            }
            positionIsSettings(position) -> {
                return specialTabConfigurations?.settings?.title ?:
                    localeContext.getString(R.string.ui_menu_title_settings)
            }
            else -> {
                tabConfigurations?.let {
                    // Out-of-range positions are logged and produce an empty title instead of
                    // throwing.
                    if (position < 0 || position >= it.size) {
                        Log.error("Postion out of tabConfigurations bound")
                        return ""
                    }

                    return if (it.size == 0) {
                        ""
                    } else {
                        it[position].name ?: ""
                    }
                }
            }
        }

        return ""
    }

    fun setTabConfigurations(
        tabConfigurations: Array<TabConfiguration>,
        specialTabConfigurations: SpecialTabsConfiguration
    ) {
        // contentEquals compares element by element and treats a null previous array as different.
        // Example: the first call always computes updated as true, an identical later call gives
        // false, and a call with one tab renamed gives true.
        val updated = (!this.tabConfigurations.contentEquals(tabConfigurations)) ||
            (this.specialTabConfigurations != specialTabConfigurations)
        val nStartId = this.tabConfigurations?.size ?: 0
        if (updated) {
            // Advanced by the previous tab count, so replacing five tabs moves the start from 0 to
            // 5.
            itemIdentifierStart += nStartId
        }
        // Both fields are stored before notifyDataSetChanged so that the pager's getCount and
        // getItemPosition see the new data; the refresh runs even when nothing changed.
        this.tabConfigurations = tabConfigurations
        this.specialTabConfigurations = specialTabConfigurations
        notifyDataSetChanged()
        // On the first call this is always false, whatever updated is; afterwards it equals
        // updated.
        listener.onPagesChanged(updated && !firstTabsSet)
        if (firstTabsSet) {
            firstTabsSet = false
        }
    }

    /**
     * Null for any position the pager has not instantiated or has already destroyed.
     */
    fun getFragmentAt(position: Int): Fragment? = registeredFragments.get(position)
}
