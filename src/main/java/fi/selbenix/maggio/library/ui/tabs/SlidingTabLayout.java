package fi.selbenix.maggio.library.ui.tabs;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.Mutable;
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener;
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 * <p>
 * To use the component, add it to your view hierarchy and call {@link
 * #setViewPager(ViewPager)} providing it the ViewPager this layout is being used for.
 */
public class SlidingTabLayout extends FrameLayout implements ViewTreeObserver.OnScrollChangedListener, TabNavigator {

  public interface ViewGroupRunnable {
    void run(ViewGroup viewGroup);
  }

  public interface ViewIndexRunnable {
    void run(View view, int index);
  }

  private static final int TAB_VIEW_GRADIENT_WIDTH_DIPS = 8;
  private static final int TAB_VIEW_HORIZONTAL_PADDING_DIPS = 16;
  private static final int TAB_VIEW_HORIZONTAL_SPACING_DIPS = 20;
  private static final int ANIMATION_DURATION = 250;
  private final int[] mOnDrawTempCoordinates = new int[2];
  private final LinearLayout mTabGroupLeft;
  private final FrameLayout mTabGroupCenterContainer;

  private final LinearLayout mTabGroupRight;
  private final LinearLayout mTabGroupCenter;
  private final HorizontalScrollView mTabGroupCenterScrollView;
  private final View mGradientLeft;
  private final View mGradientRight;
  private final View mIndicatorBackgroundView;
  private final View mIndicatorView;
  private final SimpleTabColorizer mTabColorizer;
  private TextViewStyle mSelectedItemTitleStyle;
  private TextViewStyle mUnselectedItemTitleStyle;
  private float mSelectedIndicatorThickness;
  private int mSelectedIndex;
  private int mSelectedScrollIndex;
  private int mIndicatorBackgroundColor = 0;
  private float mSelectionOffset;
  /**
   * When true, indicates a click by the user of a different tab group to be the cause of an
   * ongoing view pager scroll triggered by calling {@link
   * ViewPager#setCurrentItem(int)}
   */
  private boolean mInterGroupTabClick;
  // fields relative to top/bottom tab padding
  private float mTopVerticalTabPadding;
  private float mBottomVerticalTabPadding;
  private ViewPager mViewPager;
  private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
  @Nullable
  TapToScrollToTopListener mTapToScrollToTopListener;
  @Nullable
  private TabTitleProvider mTabTitleProvider;

  public SlidingTabLayout(Context context) {
    this(context, null);
  }

  public SlidingTabLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @SuppressLint("RtlHardcoded")
  public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    LinearLayout tabBarView = new LinearLayout(context);
    tabBarView.setOrientation(LinearLayout.HORIZONTAL);
    addView(tabBarView, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);

    mTabGroupLeft = new LinearLayout(context);
    mTabGroupLeft.setOrientation(LinearLayout.HORIZONTAL);
    mTabGroupLeft.setGravity(Gravity.CENTER_VERTICAL);
    tabBarView.addView(mTabGroupLeft, ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.MATCH_PARENT);

    mTabGroupCenterContainer = new FrameLayout(context);
    mTabGroupCenterContainer.setLayoutParams(
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, 1f/*weight*/));
    tabBarView.addView(mTabGroupCenterContainer);

    mTabGroupRight = new LinearLayout(context);
    mTabGroupRight.setOrientation(LinearLayout.HORIZONTAL);
    mTabGroupRight.setGravity(Gravity.CENTER_VERTICAL);
    tabBarView.addView(mTabGroupRight, ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.MATCH_PARENT);

    mTabGroupCenter = new LinearLayout(context);
    mTabGroupCenter.setGravity(Gravity.CENTER_VERTICAL);

    mTabGroupCenterScrollView = new HorizontalScrollView(context);
    // Registered on the scroll view's tree observer, so any scroll in that tree triggers a redraw
    // of the indicator.
    mTabGroupCenterScrollView.getViewTreeObserver().addOnScrollChangedListener(this);
    mTabGroupCenterScrollView.setHorizontalScrollBarEnabled(false);
    mTabGroupCenterScrollView.addView(mTabGroupCenter, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);

    FrameLayout.LayoutParams scrollLayoutParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    scrollLayoutParams.gravity = Gravity.CENTER_VERTICAL;
    mTabGroupCenterContainer.addView(mTabGroupCenterScrollView);
    mTabGroupCenterScrollView.setLayoutParams(scrollLayoutParams);

    final int gradientWidth = (int) Helpers
        .convertDpToPixels(context, TAB_VIEW_GRADIENT_WIDTH_DIPS);
    mGradientLeft = new View(context);
    FrameLayout.LayoutParams leftGradParam = new FrameLayout.LayoutParams(gradientWidth, 0);
    leftGradParam.gravity = Gravity.LEFT;
    mGradientLeft.setLayoutParams(leftGradParam);
    mTabGroupCenterContainer.addView(mGradientLeft);

    mGradientRight = new View(context);
    FrameLayout.LayoutParams rightGradParam = new FrameLayout.LayoutParams(gradientWidth, 0);
    rightGradParam.gravity = Gravity.RIGHT;
    mGradientRight.setLayoutParams(rightGradParam);
    mTabGroupCenterContainer.addView(mGradientRight);

    mIndicatorBackgroundView = new View(context);
    mIndicatorBackgroundView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
    addView(mIndicatorBackgroundView);

    mIndicatorView = new View(context);
    mIndicatorView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
    addView(mIndicatorView);
    mTabColorizer = new SimpleTabColorizer();
  }

  /**
   * @param addEndPadding apply padding to the end of the view
   * @param addStartPadding apply padding to the begin of the view
   */
  private void adjustTitleView(View view, boolean addStartPadding, boolean addEndPadding) {
    int horizontalPaddingStart, horizontalPaddingEnd;

    int horizontalPaddingPx = (int) (getResources().getDisplayMetrics().density
        * TAB_VIEW_HORIZONTAL_PADDING_DIPS);
    int horizontalSpacingPx = (int) (getResources().getDisplayMetrics().density
        * TAB_VIEW_HORIZONTAL_SPACING_DIPS);

    if (view instanceof TextView) {

      TextView tabTitleView = (TextView) view;
      tabTitleView.setGravity(Gravity.CENTER);
      tabTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mUnselectedItemTitleStyle.getTextSizeSP());
      tabTitleView.setTypeface(mUnselectedItemTitleStyle.getTypeface());

      TypedValue backgroundColor = new TypedValue();
      getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
          backgroundColor, true);
      tabTitleView.setBackgroundResource(backgroundColor.resourceId);
      tabTitleView.setTextColor(mUnselectedItemTitleStyle.getColor().colorForCurrentTheme(view.getContext()));

      // The first tab gets full start padding and the last gets full end padding. Inner edges get
      // half the spacing, so neighbours are a full spacing apart. At density 2 that is 32 px at
      // the ends and 20 px per inner side.
      horizontalPaddingStart = addStartPadding ? horizontalPaddingPx : horizontalSpacingPx / 2;
      horizontalPaddingEnd = addEndPadding ? horizontalPaddingPx : horizontalSpacingPx / 2;
    } else {
      if (view instanceof ImageView) {
        // Image tabs never receive the full start padding, even in the first position.
        horizontalPaddingStart = horizontalSpacingPx / 2;
        horizontalPaddingEnd = addEndPadding ? horizontalPaddingPx : horizontalSpacingPx / 2;
      } else {
        throw new IllegalStateException("Unsupported view: " + view.getClass());
      }
    }

    view.setPadding(horizontalPaddingStart, 0, horizontalPaddingEnd, 0);
  }

  private void animateIndicator(final int destLeft, final int destRight) {
    final int height = getHeight();

    ValueAnimator indicatorAnimation = new ValueAnimator();
    // The "left" and "right" names are only keys for getAnimatedValue; no view property is set
    // through them. The height is captured at start, so a resize during the animation is not
    // picked up.
    final PropertyValuesHolder leftPropertyValue = PropertyValuesHolder
        .ofInt("left", mIndicatorView.getLeft(), destLeft);
    final PropertyValuesHolder rightPropertyValue = PropertyValuesHolder
        .ofInt("right", mIndicatorView.getRight(), destRight);
    indicatorAnimation.setValues(leftPropertyValue, rightPropertyValue);
    indicatorAnimation.addUpdateListener(
        animation -> {
          int left = (int) animation.getAnimatedValue("left");
          int right = (int) animation.getAnimatedValue("right");
          mIndicatorView.layout(left, (int) (height - mSelectedIndicatorThickness),
              right, height);
        });
    indicatorAnimation.setDuration(ANIMATION_DURATION);
    indicatorAnimation.setInterpolator(new DecelerateInterpolator());
    indicatorAnimation.start();
  }

  /**
   * Helper method for blending two colors together using {@code ratio} value
   */
  private static int blendColors(int color1, int color2, float ratio) {
    // Alpha is not blended; Color.rgb returns an opaque color. Channels are truncated, so 255 and
    // 0 at ratio 0.5 give 127.
    final float inverseRatio = 1f - ratio;
    float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
    float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
    float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
    return Color.rgb((int) r, (int) g, (int) b);
  }

  /**
   * Given the coordinates of the left and right edges in window coordinate of a calendar title
   * which is contained inside the center group, updates the coordinates so that it will be
   * clamped so that it is never drawn on top of the left and right groups of calendar titles.
   *
   * @param coordinates to be updated, expected to be coordinates of something contained inside the
   * center group.
   */
  private void clampCoordinatesInsideCenterView(int[] coordinates, int left, int right) {
    // If a title is scrolled fully past an edge, the resulting left can exceed right.
    coordinates[0] = Math.max(left, mTabGroupLeft.getRight());
    coordinates[1] = Math.min(right, mTabGroupRight.getLeft());
  }

  /**
   * Returns null if the view is in no group. Center titles map to mTabGroupCenterContainer rather
   * than mTabGroupCenter.
   */
  private View getContainerForTitleView(final View view) {
    // A holder is needed because the lambda can only capture effectively final locals.
    final Mutable<View> container = new Mutable<>();
    runOnAllTabGroups(
        tabGroup -> {
          // There was a container already found, no need to continue.
          if (container.getValue() != null) {
            return;
          }

          for (int i = 0; i < tabGroup.getChildCount(); i++) {
            if (view != tabGroup.getChildAt(i)) {
              continue;
            }
            if (tabGroup == mTabGroupCenter) {
              container.setValue(mTabGroupCenterContainer);
            } else {
              container.setValue(tabGroup);
            }
            break;
          }
        });
    return container.getValue();
  }

  /**
   * Global indices run through the left group, then center, then right, in the same order as
   * runOnAllTabGroups. With 1 left and 3 center tabs, index 0 is left, 1..3 are center and 4
   * onward are right. Past the end, ViewGroup.getChildAt returns null.
   */
  private View getTabBarChildAt(int globalIndex) {
    int leftChildCount = mTabGroupLeft.getChildCount();
    int centerChildCount = mTabGroupCenter.getChildCount();
    if (globalIndex < leftChildCount) {
      return mTabGroupLeft.getChildAt(globalIndex);
    } else if (globalIndex >= leftChildCount && globalIndex < leftChildCount + centerChildCount) {
      return mTabGroupCenter.getChildAt(globalIndex - leftChildCount);
    } else {
      return mTabGroupRight.getChildAt(globalIndex - leftChildCount - centerChildCount);
    }
  }

  private int getTabGroupChildCount() {
    final Mutable<Integer> childCount = new Mutable<>(0);
    runOnAllTabGroups(
        tabGroup -> {
          childCount.setValue(childCount.getValue() + tabGroup.getChildCount());
        });
    return childCount.getValue();
  }

  /**
   * Get the position in window of a calendar title. The calendar title can be either contained
   * inside {@link #mTabGroupCenterContainer} or the other tab groups.
   * <p/>
   * This it to account for {@code mTabGroupCenterScrollView.getScrollX()} which will move the
   * content inside {@link #mTabGroupCenterScrollView} to the left or to the right.
   *
   * @param view expected calendar title view
   * @param windowPositions containing the coordinates of the left and right edges in
   * window coordinates.
   */
  private void getTitlePositionInWindow(View view, int[] windowPositions) {
    // Center titles are measured against the non-scrolling container, then shifted by scrollX.
    // Reported edges exclude padding, so the indicator spans the content only.
    View container = getContainerForTitleView(view);
    if (container == null) {
      // windowPositions is left untouched in this case.
      Log.warn("No container found for view: " + view);
    } else {
      // Window coordinates of the left edge of the container, this take into account the scroll.
      int viewContainerLeft = container.getLeft();
      if (container == mTabGroupCenterContainer) {
        viewContainerLeft -= mTabGroupCenterScrollView.getScrollX();
      }

      windowPositions[0] = viewContainerLeft + view.getLeft() + view.getPaddingLeft();
      windowPositions[1] =
          viewContainerLeft + view.getLeft() + view.getWidth() - view.getPaddingRight();
    }
  }

  /**
   * Fills the tab groups with the title views provided by the {@link TabTitleProvider}, one for
   * each page of the view pager adapter.
   */
  private void populateTabStrip() {
    final PagerAdapter adapter = mViewPager.getAdapter();
    final TabClickListener tabClickListener = new TabClickListener();

    if (mTabTitleProvider == null) {
      throw new IllegalStateException("TabTitleProvider has not been set");
    }

    if (adapter == null) {
      throw new IllegalStateException("View pages must be properly initialized");
    }

    boolean isContainsLeftRightTab = false;
    final int count = adapter.getCount();

    float topPaddingScaledPixelsSize = mTopVerticalTabPadding * getResources().getDisplayMetrics().density;
    int topPaddingActual = (int) topPaddingScaledPixelsSize;
    float bottomPaddingScaledPixelsSize = mBottomVerticalTabPadding * getResources().getDisplayMetrics().density;
    int bottomPaddingActual = (int) bottomPaddingScaledPixelsSize;

    for (int i = 0; i < count; i++) {
      final View titleView = mTabTitleProvider.getTitleView(i);
      // Needs setTheme to have run first, because the unselected title style is read here. Other
      // view types make it throw.
      adjustTitleView(titleView, i == 0, i == count - 1);

      if (titleView instanceof TextView) {
        ((TextView) titleView).setText(adapter.getPageTitle(i));
      }

      titleView.setOnClickListener(tabClickListener);

      // Must follow adjustTitleView, which resets top and bottom padding to 0. Only the vertical
      // padding is replaced here and the horizontal values are kept. Theme values are scaled by
      // density and truncated, so 4 at density 2.625 gives 10.
      titleView.setPadding(titleView.getPaddingLeft(), topPaddingActual, titleView.getPaddingRight(), bottomPaddingActual);

      // Views are appended to their group in page order. A global index matches the pager position
      // only if the provider returns all left pages first, then center, then right.
      switch (mTabTitleProvider.getTabGroup(i)) {
        case TAB_GROUP_CENTER:
          mTabGroupCenter.addView(titleView);
          break;
        case TAB_GROUP_LEFT:
          isContainsLeftRightTab = true;
          mTabGroupLeft.addView(titleView);
          break;
        case TAB_GROUP_RIGHT:
          isContainsLeftRightTab = true;
          mTabGroupRight.addView(titleView);
          break;
      }
    }

    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTabGroupCenterContainer
        .getLayoutParams();
    // With side tabs, the center container fills the bar height so all groups share one vertical
    // center. Otherwise it wraps the scroll view.
    if (isContainsLeftRightTab) {
      params.height = ViewGroup.LayoutParams.MATCH_PARENT;
    } else {
      params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    mTabGroupCenterContainer.setLayoutParams(params);

    refreshTitleColors();
  }


  private void runOnAllTabGroups(ViewGroupRunnable runnable) {
    // Iterate over all the different groups.
    for (ViewGroup viewGroup : new ViewGroup[]{mTabGroupLeft, mTabGroupCenter, mTabGroupRight}) {
      runnable.run(viewGroup);
    }
  }

  /**
   * Indices follow the same left, center, right order as getTabBarChildAt.
   */
  void runOnAllTabItemViews(final ViewIndexRunnable indexRunnable) {
    final Mutable<Integer> globalIndex = new Mutable<>(0);
    runOnAllTabGroups(
        tabGroup -> {
          for (int i = 0; i < tabGroup.getChildCount(); i++) {
            indexRunnable.run(tabGroup.getChildAt(i), globalIndex.getValue());
            globalIndex.setValue(globalIndex.getValue() + 1);
          }
        });
  }

  private void scrollToTab(int tabIndex) {
    if (mTabTitleProvider == null) {
      throw new IllegalStateException("Tab title provider not set");
    }

    final int tabCount = getTabGroupChildCount();
    final TabGroup targetTabGroup = mTabTitleProvider.getTabGroup(tabIndex);
    // Side-group tabs are always visible and never scroll. Only center tabs move the scroll view.
    if (tabCount == 0 || tabIndex < 0 || tabIndex > tabCount
        || targetTabGroup != TabGroup.TAB_GROUP_CENTER) {
      // Only tabs of the center group are scrolled.
      return;
    }

    final View tabItemView = getTabBarChildAt(tabIndex);
    if (tabItemView != null) {
      // Tab coordinates are relative to mTabGroupCenter, the scroll content, so they compare
      // directly with scrollX.
      final int tabRight = tabItemView.getRight();
      final int scrollViewRight = mTabGroupCenterScrollView.getScrollX();
      final boolean isCloseToRight = tabRight > scrollViewRight + mTabGroupCenterScrollView
          .getWidth();

      final boolean isCloseToLeft = tabItemView.getLeft() < mTabGroupCenterScrollView.getScrollX();

      if (isCloseToRight || isCloseToLeft) {
        // Scroll to a position that places this title in the center of the scroll view
        int targetScrollX =
            tabItemView.getLeft() - mTabGroupCenterScrollView.getWidth() / 2
                + tabItemView.getWidth() / 2;

        ObjectAnimator scrollAnimation = ObjectAnimator
            .ofInt(mTabGroupCenterScrollView, "scrollX", targetScrollX);
        scrollAnimation.setDuration(ANIMATION_DURATION);
        scrollAnimation.setInterpolator(new DecelerateInterpolator());
        scrollAnimation.start();
      }
    }
  }

  private void updateGradients(int colorPrimary) {
    // Clearing the alpha byte keeps the RGB, so each gradient fades from the opaque bar color to
    // the same color at zero alpha.
    final int semiTransparentColor = 0x00FFFFFF & colorPrimary;
    mGradientLeft.setBackground(
        new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{colorPrimary, semiTransparentColor}));
    mGradientRight.setBackground(
        new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{semiTransparentColor, colorPrimary}));
  }

  private void updateTitlesStyle(final int selectedIndex) {
    runOnAllTabItemViews((view, index) -> {
      final boolean selected = index == selectedIndex;
      final int titleTextColor = (selected ? mSelectedItemTitleStyle : mUnselectedItemTitleStyle)
          .getColor().colorForCurrentTheme(view.getContext());
      if (view instanceof TextView) {
        final Typeface titleTypeface = (selected ? mSelectedItemTitleStyle : mUnselectedItemTitleStyle)
                .getTypeface();
        final float textSizeSP = (selected ? mSelectedItemTitleStyle : mUnselectedItemTitleStyle)
          .getTextSizeSP();

        TextView titleItem = (TextView) view;
        titleItem.setTextColor(titleTextColor);
        titleItem.setTypeface(titleTypeface);
        titleItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSP);

      } else if (view instanceof ImageView) {
        final ImageView imageView = (ImageView) view;
        // Image tabs take the title color as a tint instead of text styling.
        imageView.setColorFilter(titleTextColor, PorterDuff.Mode.SRC_ATOP);
      }
    });
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (mViewPager != null) {
      // Brings the current page's center tab into view once attached.
      scrollToTab(mViewPager.getCurrentItem());
    }
  }

  @Override
  public void onDraw(@NonNull Canvas canvas) {
    if (mTabTitleProvider == null) {
      // Don't draw when we don't have a TabTitleProvider set.
      return;
    }

    // animateIndicator places the indicator while this flag is set, and laying it out here would
    // fight that animation. onPageScrollStateChanged clears the flag once the pager is idle.
    if (mInterGroupTabClick) {
      // During inter group tab click, we'll update the indicator bounds based on the selected
      // index after the scroll completes.
      // After being locked on the tab, that was clicked, the indicator will move from its
      // current position to the position of the now selected tab.
      return;
    }

    final int height = getHeight();
    int titleChildCount = getTabGroupChildCount();

    // Thick colored underline below the current selection
    if (titleChildCount != 0 && mSelectedScrollIndex < titleChildCount) {
      final View selectedTitle = getTabBarChildAt(mSelectedScrollIndex);
      if (selectedTitle == null) {
        // Reused by onDraw on every frame rather than allocated per call. If the container lookup
        // fails, it keeps the previous frame's values.
        throw new IllegalStateException("title is null");
      }

      int color = mTabColorizer.getIndicatorColor(mSelectedScrollIndex);
      int left, right;
      // Get the current left/right coordinates of the title.
      getTitlePositionInWindow(selectedTitle, mOnDrawTempCoordinates);
      left = mOnDrawTempCoordinates[0];
      right = mOnDrawTempCoordinates[1];

      TabGroup selectedTabGroup = mTabTitleProvider.getTabGroup(mSelectedIndex);
      int nextIndex = -1;
      if (mSelectionOffset > 0f && mSelectedScrollIndex < (titleChildCount - 1)) {
        // Get the next selection color.
        nextIndex = mSelectedScrollIndex + 1;

        int nextColor = mTabColorizer.getIndicatorColor(nextIndex);
        if (color != nextColor) {
          // blendColors weights its first argument by the ratio, so offset 0 keeps the current
          // color and offset 1 gives the next one.
          color = blendColors(nextColor, color, mSelectionOffset);
        }

        final View nextTitle = getTabBarChildAt(nextIndex);
        if (nextTitle == null) {
          throw new IllegalStateException("next title is null");
        }

        // Get the left/right coordinates of the next title.
        getTitlePositionInWindow(nextTitle, mOnDrawTempCoordinates);
        int nextLeft = mOnDrawTempCoordinates[0];
        int nextRight = mOnDrawTempCoordinates[1];
        // During a drag, onPageScrolled reports the left page of the pair. When moving forward
        // from the selected page (scroll index >= selected), the page coming into view is
        // nextIndex. When moving back, it is the scroll index itself.
        int leftVisibleTab = mSelectedScrollIndex >= mSelectedIndex ? nextIndex : mSelectedScrollIndex;
        TabGroup visibleTabGroup = mTabTitleProvider.getTabGroup(leftVisibleTab);

        if ((selectedTabGroup == TabGroup.TAB_GROUP_LEFT
            && visibleTabGroup == TabGroup.TAB_GROUP_CENTER)
            || (selectedTabGroup == TabGroup.TAB_GROUP_CENTER
            && visibleTabGroup == TabGroup.TAB_GROUP_LEFT)) {
          // Transitions between left and center group: the next title is clamped to the left edge
          // of the center group.
          nextLeft = Math.max(nextLeft, mTabGroupLeft.getRight());
          nextRight = Math.max(nextRight, mTabGroupLeft.getRight());
        } else if ((selectedTabGroup == TabGroup.TAB_GROUP_RIGHT
            && visibleTabGroup == TabGroup.TAB_GROUP_CENTER)
            || (selectedTabGroup == TabGroup.TAB_GROUP_CENTER
            && visibleTabGroup == TabGroup.TAB_GROUP_RIGHT)) {
          // Transitions between right and center group: the current title is clamped to the right
          // edge of the center group.
          left = Math.min(left, mTabGroupRight.getLeft());
          right = Math.min(right, mTabGroupRight.getLeft());
        }

        // Draw the selection partway between the tabs
        left = (int) (nextLeft * mSelectionOffset + left * (1.0f - mSelectionOffset));
        right = (int) (nextRight * mSelectionOffset + right * (1.0f - mSelectionOffset));
      }

      int visibleTabIndex = nextIndex != -1 && mSelectedScrollIndex >= mSelectedIndex
          ? nextIndex : mSelectedScrollIndex;
      TabGroup visibleTabGroup = mTabTitleProvider.getTabGroup(visibleTabIndex);
      // Only applies when both ends are in the center group. There the indicator follows the
      // scrolled content and can pass under the side groups.
      if (selectedTabGroup == TabGroup.TAB_GROUP_CENTER
          && visibleTabGroup == TabGroup.TAB_GROUP_CENTER) {
        // If both the previous and next tab group are in the center group, it means the
        // indicator may be scrolled off the center view. We'll clamp the indicator thickness
        // to only be visible within the center view.
        clampCoordinatesInsideCenterView(mOnDrawTempCoordinates, left, right);
        left = mOnDrawTempCoordinates[0];
        right = mOnDrawTempCoordinates[1];
      }


      // Draw indicator background
      mIndicatorBackgroundView
          .layout(0, (int) (height - mSelectedIndicatorThickness), getWidth(), getHeight());
      mIndicatorBackgroundView.setBackgroundColor(mIndicatorBackgroundColor);

      mIndicatorView.layout(left, (int) (height - mSelectedIndicatorThickness), right, height);
      mIndicatorView.setBackgroundColor(color);
    }
  }

  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);

    int height = mTabGroupCenterContainer.getHeight();
    if (changed) {
      // The gradients are created with height 0. The params are also updated so later measure
      // passes keep the container height.
      mGradientLeft.getLayoutParams().height = height;
      mGradientLeft
          .layout(mGradientLeft.getLeft(), mGradientLeft.getTop(), mGradientLeft.getRight(),
              mGradientLeft.getTop() + height);

      mGradientRight.getLayoutParams().height = height;
      mGradientRight
          .layout(mGradientRight.getLeft(), mGradientRight.getTop(), mGradientRight.getRight(),
              mGradientRight.getTop() + height);
    }
  }

  @Override
  public void onScrollChanged() {
    // Trigger a redraw when the scroll is changed so onDraw is called to update the group
    // indicators.
    invalidate();
  }

  /**
   * Update title colors to match with the current {@link #mSelectedIndex}
   */
  public void refreshTitleColors() {
    updateTitlesStyle(mSelectedIndex);
    invalidate();
  }

  /**
   * Set the {@link ViewPager.OnPageChangeListener}. When using {@link SlidingTabLayout} you are
   * required to set any {@link ViewPager.OnPageChangeListener} through this method. This is so that
   * the layout can update it's internal scrolling indicators at the correct moment.
   */
  @Override
  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    mViewPagerPageChangeListener = listener;
  }

  @Override
  public void setTabTitleProvider(TabTitleProvider tabTitleProvider) {
    mTabTitleProvider = tabTitleProvider;
  }

  @Override
  public void setTapToScrollToTopListener(TapToScrollToTopListener listener) {
    mTapToScrollToTopListener = listener;
  }

  @Override
  public void setTheme(TabNavigatorTheme theme) {

    this.setBackgroundColor(theme.getBackgroundColor());
    // A single indicator color, so the color blend in onDraw only applies if several colors are
    // set.
    mTabColorizer.setIndicatorColors(theme.getSelectedIndicatorColor());
    this.setBackgroundColor(theme.getBackgroundColor());
    updateGradients(theme.getBackgroundColor());

    mSelectedIndicatorThickness = theme.getSelectedIndicatorThickness();
    mSelectedItemTitleStyle = theme.getSelectedItemTitleStyle();
    mUnselectedItemTitleStyle = theme.getUnselectedItemTitleStyle();
    mIndicatorBackgroundColor = theme.getSelectionViewBackgroundColor();

    mTopVerticalTabPadding = theme.getTabBarViewTopPadding();
    mBottomVerticalTabPadding = theme.getTabBarViewBottomPadding();

    invalidate();
  }

  /**
   * Set the {@link ViewPager} whose pages this layout shows tabs for.
   */
  @Override
  public void setViewPager(ViewPager viewPager) {
    // Clears existing titles so repeated calls do not append duplicates. The internal listener is
    // added only when the pager changes, so the same pager never gets it twice.
    runOnAllTabGroups(ViewGroup::removeAllViews);

    if (viewPager != mViewPager) {
      // viewPager must be non-null. setTabTitleProvider and setTheme must have been called before
      // this.
      viewPager.addOnPageChangeListener(new InternalViewPagerListener());
      mViewPager = viewPager;
    }

    populateTabStrip();
  }

  /*
   * A {@link ViewPager.OnPageChangeListener} used internally to monitor when the view
   * page changes.  Adds logic to center the selected calendar item on the tab bar.
   */
  public class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

    private int mScrollState;

    @Override
    public void onPageScrollStateChanged(int state) {
      mScrollState = state;
      // Idle ends any inter-group click, so onDraw resumes positioning the indicator. The selected
      // tab is also brought into view.
      if (state == ViewPager.SCROLL_STATE_IDLE) {
        mInterGroupTabClick = false;
        scrollToTab(mSelectedIndex);
      }
      if (mViewPagerPageChangeListener != null) {
        mViewPagerPageChangeListener.onPageScrollStateChanged(state);
      }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      int titleCount = getTabGroupChildCount();
      // Positions without a matching title view are ignored, which leaves the indicator state
      // unchanged.
      if (titleCount == 0 || position < 0 || position >= titleCount) {
        return;
      }

      mSelectedScrollIndex = position;
      mSelectionOffset = positionOffset;

      // While a drag or settle is in progress, title styles are left to onPageSelected. Only
      // scroll reports while idle restyle the titles.
      if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
        refreshTitleColors();
      }

      invalidate();

      if (mViewPagerPageChangeListener != null) {
        mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
      }
    }

    @Override
    public void onPageSelected(int position) {
      if (mInterGroupTabClick) {
        View selectedItemView = SlidingTabLayout.this.getTabBarChildAt(position);
        if (selectedItemView == null) {
          throw new IllegalStateException("selected view is null");
        }

        Assertions.assertTrue(mTabTitleProvider != null);
        TabGroup tabGroup = mTabTitleProvider.getTabGroup(position);
        int[] coordinates = new int[2];
        getTitlePositionInWindow(selectedItemView, coordinates);

        // Center targets are clamped so the animation does not end over a side group.
        if (tabGroup == TabGroup.TAB_GROUP_CENTER) {
          clampCoordinatesInsideCenterView(coordinates, coordinates[0], coordinates[1]);
        }
        animateIndicator(coordinates[0], coordinates[1]);
      } else {
        scrollToTab(position);
      }

      // Updated after the branch above, so getTabGroup(mSelectedIndex) during a click still refers
      // to the previously selected page.
      mSelectedIndex = position;
      refreshTitleColors();

      if (mViewPagerPageChangeListener != null) {
        mViewPagerPageChangeListener.onPageSelected(position);
      }
    }
  }

  /**
   * Default implementation of {@link View.OnClickListener} to handle click events propagated from
   * the tab items views.
   */
  public class TabClickListener implements View.OnClickListener {

    private void handleTabClick(View v, View childAt, int index) {
      if (v == childAt) {
        TabGroup currentTabGroup = mTabTitleProvider.getTabGroup(mSelectedIndex);
        TabGroup clickedTabGroup = mTabTitleProvider.getTabGroup(index);
        // Must be set before setCurrentItem. That call reports the new page to onPageSelected,
        // which reads this flag to decide between animating the indicator and scrolling the center
        // group.
        mInterGroupTabClick = currentTabGroup != clickedTabGroup;

        if (mViewPager.getCurrentItem() != index) {
          mViewPager.setCurrentItem(index);
        } else {
          // Tapping the tab that is already current does not change the page. It is forwarded as a
          // scroll-to-top request instead.
          if(mTapToScrollToTopListener != null) {
            mTapToScrollToTopListener.onTapToScrollToTop();
          }
        }
      }
    }

    @Override
    public void onClick(final View v) {
      Assertions.assertTrue(mTabTitleProvider != null);
      // The clicked view is matched against every tab to recover its global index, which is used
      // as the pager position.
      runOnAllTabItemViews((childAt, index) -> handleTabClick(v, childAt, index));
    }
  }

  /**
   * Simple colorizer used to color the tab indicator.
   */
  public static class SimpleTabColorizer {

    private int[] mIndicatorColors;

    public final int getIndicatorColor(int position) {
      // setIndicatorColors must be called first. An empty array makes the modulo throw
      // ArithmeticException. With 2 colors, position 3 uses index 1.
      return mIndicatorColors[position % mIndicatorColors.length];
    }

    public void setIndicatorColors(int... colors) {
      mIndicatorColors = colors;
    }
  }
}
