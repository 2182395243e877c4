/*
 * Turns a DrawerLayout into a tab navigator made of a toolbar with a menu button and a title area,
 * plus a drawer list of tabs. onFinishInflate must run first, because it binds the lateinit child
 * views that every setter uses. setTabTitleProvider builds a TabListManager that moves the
 * ViewPager when a tab is picked, and sets up the menu button. setViewPager registers a page
 * listener that keeps the title area in step with the selected page: page 0 shows the app logo and
 * other pages show the provider's text title. setAppLogo only stores values, which showTitle and
 * setTheme read later, so it should be called before either of them.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

class MenuTabNavigator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DrawerLayout(context, attrs, defStyleAttr), TabNavigator {
    private lateinit var toolbar: View
    private lateinit var menuButton: ImageButton
    private lateinit var tabsListView: RecyclerView
    private lateinit var tabTitleView: TextView
    private lateinit var tabTitleImageView: ImageView

    /**
     * Stays null until setViewPager runs. Until then, page-change listeners are dropped, a tab
     * pick does not move any pager, and both current-index lookups fall back to 0.
     */
    private var viewPager: ViewPager? = null
    /**
     * Only setTheme reads this, so a later setAppLogo call does not change the tint until setTheme
     * runs again.
     */
    private var colorizeAppLogo = false
    private var appLogo: Drawable? = null

    /**
     * Created in setTabTitleProvider, which also attaches the menu button's click handler, so the
     * menu button does nothing before that call.
     */
    private lateinit var tabListManager: TabListManager
    private var tabTitleProvider: TabTitleProvider? = null
    private var topScrollListener: TapToScrollToTopListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        toolbar = findViewById(R.id.library_top_bar)
        menuButton = findViewById(R.id.m_tabs_toc_button)
        tabsListView = findViewById(R.id.m_tabs_toc_list_view)
        tabTitleView = findViewById(R.id.m_tab_title_view)
        tabTitleImageView = findViewById(R.id.m_tab_title_image_view)

        // Both title views send the same scroll-to-top request; showTitle keeps only one of them
        // visible at a time.
        tabTitleView.setOnClickListener {
            topScrollListener?.onTapToScrollToTop()
        }

        tabTitleImageView.setOnClickListener {
            topScrollListener?.onTapToScrollToTop()
        }

        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        tabsListView.layoutManager = linearLayoutManager
    }

    /**
     * Does not touch the image view itself; the logo appears the next time showTitle runs for
     * index 0.
     */
    fun setAppLogo(appLogo: Drawable, colorizeAppLogo: Boolean) {
        this.colorizeAppLogo = colorizeAppLogo
        this.appLogo = appLogo
    }

    /**
     * If no pager is set yet, the listener is not kept and is never added later.
     */
    override fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener) {
        viewPager?.addOnPageChangeListener(onPageChangeListener)
    }

    override fun setTabTitleProvider(tabTitleProvider: TabTitleProvider) {
        this.tabTitleProvider = tabTitleProvider

        // Each call creates a new manager. It sets its adapter on the same list and adds itself as
        // one more drawer listener; its constructor adds the group-spacing decoration only if the
        // list has none yet. Picking a tab scrolls the pager with animation.
        tabListManager = TabListManager(
            listView = tabsListView,
            drawerLayout = this,
            tabTitleProvider = tabTitleProvider,
            layoutInflater = LayoutInflater.from(context)
        ) { index ->
            viewPager?.setCurrentItem(index, true)
        }

        menuButton.setOnClickListener {
            // The drawer list is scrolled to the current page's row before opening; with no pager
            // this is row 0.
            val index = viewPager?.currentItem ?: 0
            tabListManager.openDrawer(index)
        }

        // Shows the title right away instead of waiting for a page change; without a pager the
        // index is 0, so the logo is shown.
        val index = viewPager?.currentItem ?: 0
        showTitle(index)
    }

    override fun setTapToScrollToTopListener(listener: TapToScrollToTopListener) {
        topScrollListener = listener
    }

    override fun setTheme(theme: TabNavigatorTheme) {
        toolbar.setBackgroundColor(theme.backgroundColor)

        menuButton.setColorFilter(theme.selectedIndicatorColor)

        tabTitleView.setTextColor(
            theme.selectedItemTitleStyle.color.colorForCurrentTheme(
                context
            )
        )
        tabTitleView.typeface = theme.selectedItemTitleStyle.typeface
        tabTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.selectedItemTitleStyle.textSizeSP)

        // The logo takes the same colour as the title text only when setAppLogo asked for it
        // before this call.
        if (colorizeAppLogo) {
            tabTitleImageView.setColorFilter(
                theme.selectedItemTitleStyle.color.colorForCurrentTheme(
                    context
                )
            )
        } else {
            tabTitleImageView.clearColorFilter()
        }
    }

    override fun setViewPager(viewPager: ViewPager) {
        // Registering again for the same pager is skipped, so showTitle is not called twice per
        // page change.
        if (viewPager != this.viewPager) {
            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    showTitle(position)
                }
            })
            this.viewPager = viewPager
        }
    }

    /**
     * Page 0 is always shown as the logo; for example, index 3 hides the logo and shows
     * getTitle(3) as text.
     */
    private fun showTitle(index: Int) {
        if (index == 0) {
            tabTitleImageView.visibility = View.VISIBLE
            tabTitleView.visibility = View.GONE
            tabTitleImageView.setImageDrawable(appLogo)
        } else {
            // With no provider, the method returns before changing visibility, so the previous
            // title stays on screen.
            val tabTitleProvider = tabTitleProvider ?: return
            tabTitleImageView.visibility = View.GONE
            tabTitleView.visibility = View.VISIBLE
            tabTitleView.text = tabTitleProvider.getTitle(index)
        }
    }
}
