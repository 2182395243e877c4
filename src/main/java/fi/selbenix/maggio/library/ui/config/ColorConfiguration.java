/*
 * Adapts an AppColorConfiguration into the colours and drawables the library UI needs, mostly by
 * forwarding to it and to its nested tab bar and reader colour groups, with a few fixed black or
 * transparent values. Theme-aware ColorGroup values become plain ints only when resolved against a
 * Context through colorForCurrentTheme. Button styling runs from setButtonStyleNormal or
 * setButtonSpecialStyle, which pick primary or purchase colours, into the public four-argument
 * setButtonStyle. That method builds a rounded GradientDrawable and hands it to a static helper
 * that applies background, text colour and typeface. The two solidity checks feed
 * UiConfiguration.getButtonStyle, which chooses between border and fill.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import androidx.annotation.NonNull;

import fi.selbenix.common.appconfig.ColorGroup;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;

public class ColorConfiguration {
    /**
     * Used only to read the dimension resources for corner radius and stroke width.
     */
    private final Resources mResources;
    /**
     * Source of every configurable colour here; nothing in this class reassigns it after
     * construction.
     */
    private AppColorConfiguration mAppColorConfiguration;

    public ColorConfiguration(final Resources resources, final AppColorConfiguration appColorConfiguration) {
        mResources = resources;
        mAppColorConfiguration = appColorConfiguration;
    }

    public ColorGroup getColorAccent() {
        return mAppColorConfiguration.getLibraryTintColor();
    }

    public ColorGroup getColorPrimary() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarBackgroundColor();
    }

    /**
     * Fixed black for both constructor arguments of the group, whatever the app configuration
     * says.
     */
    public ColorGroup getColorPrimaryDark() {
        return new ColorGroup(Color.BLACK, Color.BLACK);
    }

    /**
     * Reads the same tab bar background as getColorPrimary, so the two always return the same
     * group.
     */
    public ColorGroup getColorTabBarBackground() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarBackgroundColor();
    }

    public ColorGroup getColorTabBarNonSelectedTitles() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarUnselectedItemTitleColor();
    }

    public ColorGroup getColorTabBarSelectedTitle() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectedItemTitleColor();
    }

    public ColorGroup getColorTabBarIndicator() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectionViewColor();
    }

    public ColorGroup getSpreadSelectionFrameColor() {
        return mAppColorConfiguration.getReaderColorConfiguration().getActiveSpreadTintColor();
    }

    /**
     * Picks the drawable by how many colours the configuration supplies: two or more give a
     * top-to-bottom gradient, exactly one gives a flat ColorDrawable, and none gives a transparent
     * one. For example {red, blue} yields a red-to-blue gradient, while {red} yields a plain red
     * fill.
     */
    public Drawable getMainLatestIssuesBackground() {
        int[] gradientColors = mAppColorConfiguration.getMainIssuesBackgroundGradientColorsArray();
        if (gradientColors.length > 1) {
            GradientDrawable gd =
                    new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            // Only the gradient case gets the card corner radius; the single-colour and empty
            // cases stay square-cornered.
            gd.setCornerRadius(mResources.getDimension(R.dimen.m_card_background_radius));
            return gd;
        } else if (gradientColors.length > 0) {
            return new ColorDrawable(gradientColors[0]);
        } else {
            return new ColorDrawable(Color.TRANSPARENT);
        }
    }

    public ColorGroup getLatestIssueBackground() {
        // Fixed transparent for both arguments, ignoring the app configuration.
        return new ColorGroup(Color.TRANSPARENT, Color.TRANSPARENT);
    }

    public ColorGroup getLibraryBackgroundColor() {
        return mAppColorConfiguration.getLibraryBackgroundColor();
    }

    public ColorGroup getLatestIssuesNewsTitleColor() {
        return mAppColorConfiguration.getNewsTitleColor();
    }

    @NonNull
    public ColorGroup getPrimaryButtonBackgroundColor() {
        return mAppColorConfiguration.getPrimaryButtonBackgroundColor();
    }

    public ColorGroup getPrimaryButtonDisabledTextColor() {
        return mAppColorConfiguration.getPrimaryButtonDisabledTextColor();
    }

    @NonNull
    public ColorGroup getPrimaryButtonTextColor() {
        return mAppColorConfiguration.getPrimaryButtonTextColor();
    }

    @NonNull
    public ColorGroup getPrimaryButtonTintColor() {
        return mAppColorConfiguration.getPrimaryButtonTintColor();
    }

    @NonNull
    public Drawable getSecondaryLatestIssuesBackground(Context context) {
        // The group is resolved against this context's current theme, so the returned drawable
        // holds one fixed int and has to be fetched again if the theme changes.
        return new ColorDrawable(getSecondaryLatestIssuesSolidBackgroundColor().colorForCurrentTheme(context));
    }

    public ColorGroup getSecondaryLatestIssuesTitleColor() {
        return mAppColorConfiguration.getSecondaryIssuesTitleColor();
    }

    public ColorGroup getMainLatestIssuesSolidBackgroundColor() {
        return mAppColorConfiguration.getMainIssuesBackgroundColor();
    }

    public ColorGroup getSecondaryLatestIssuesSolidBackgroundColor() {
        return mAppColorConfiguration.getSecondaryIssuesBackgroundColor();
    }

    public ColorGroup getMainLatestIssuesIssueTitleColor() {
        return mAppColorConfiguration.getThumbnailTitleColor();
    }

    public ColorGroup getSecondaryLatestIssuesIssueTitleColor() {
        // Shares the thumbnail title colour with getMainLatestIssuesIssueTitleColor, so main and
        // secondary titles cannot differ.
        return mAppColorConfiguration.getThumbnailTitleColor();
    }

    public ColorGroup getSelectionViewBackgroundColor() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectionViewBackgroundColor();
    }

    /**
     * @return true if the normal button is filled
     */
    public boolean normalButtonIsSolid() {
        // The test is plain equals against the shared transparent group, so any group that does
        // not equal it counts as filled.
        return !mAppColorConfiguration.getPrimaryButtonBackgroundColor().equals(ColorGroup.Companion.getTransparent());
    }

    /**
     * @return true if the special button is filled
     */
    public boolean specialButtonIsSolid() {
        // Same test as normalButtonIsSolid, but on the purchase button background, since special
        // buttons use the purchase colours.
        return !mAppColorConfiguration.getPurchaseButtonBackgroundColor().equals(ColorGroup.Companion.getTransparent());
    }

    /**
     * Set style variant of preset colors for button.
     * @param buttonStyle value of {@link UiConfiguration.ButtonsStyle}
     */
    public void setButtonStyleNormal(@NonNull Button button, @UiConfiguration.ButtonsStyle int buttonStyle) {
        // Delegates to the private overload, which takes the primary button colours.
        setButtonStyle(button, buttonStyle, false);
    }

    /**
     * Set style variant of preset colors for button.
     * @param buttonStyle value of {@link UiConfiguration.ButtonsStyle}
     */
    public void setButtonSpecialStyle(@NonNull Button button, @UiConfiguration.ButtonsStyle int buttonStyle) {
        // Delegates to the private overload, which takes the purchase button colours.
        setButtonStyle(button, buttonStyle, true);
    }

    /**
     * Resolves both colours against the current theme of the button's context before styling.
     * Border style takes the tint colour, because the second colour becomes the outline; fill
     * style takes the background colour, because it becomes the fill.
     */
    private void setButtonStyle(@NonNull Button button, @UiConfiguration.ButtonsStyle int buttonStyle, boolean isSpecialButton) {

        // The text colour depends only on whether the button is special, never on the style.
        int textColor = isSpecialButton
                ? mAppColorConfiguration.getPurchaseButtonTextColor().colorForCurrentTheme(button.getContext())
                : getPrimaryButtonTextColor().colorForCurrentTheme(button.getContext());

        int backgroundColor;
        if (buttonStyle == UiConfiguration.BUTTON_STYLE_BORDER) {
            backgroundColor = isSpecialButton
                    ? mAppColorConfiguration.getPurchaseButtonTintColor().colorForCurrentTheme(button.getContext())
                    : getPrimaryButtonTintColor().colorForCurrentTheme(button.getContext());
        } else {
            backgroundColor = isSpecialButton
                    ? mAppColorConfiguration.getPurchaseButtonBackgroundColor().colorForCurrentTheme(button.getContext())
                    : getPrimaryButtonBackgroundColor().colorForCurrentTheme(button.getContext());
        }

        // Passes the resolved ints to the public overload, which decides whether backgroundColor
        // fills or outlines the shape.
        setButtonStyle(button, buttonStyle, textColor, backgroundColor);
    }

    /**
     * Set style for button using specified textColor and backgroundColor.
     *
     * @param button where style should be set to
     * @param textColor color for the text
     * @param backgroundColor color for the background
     * @param buttonStyle value of {@link UiConfiguration.ButtonsStyle}
     */
    public void setButtonStyle(@NonNull Button button, @UiConfiguration.ButtonsStyle int buttonStyle, int textColor, int backgroundColor) {

        boolean isBorder = buttonStyle == UiConfiguration.BUTTON_STYLE_BORDER;

        // For border style the fill is transparent and backgroundColor becomes a stroke of the
        // configured width. For fill style the stroke has width 0 and backgroundColor fills the
        // shape. Both styles use the same corner radius.
        Drawable bg = createButtonBackground(mResources.getDimension(R.dimen.m_button_corner_radius),
                                             isBorder ? Color.TRANSPARENT : backgroundColor,
                                             isBorder ? mResources.getDimension(R.dimen.m_button_stroke_width) : 0.f,
                                             isBorder ? backgroundColor : Color.TRANSPARENT);
        setButtonStyle(button, bg, textColor);
        // Clears the state list animator, so the button gets no press-driven animation such as an
        // elevation change.
        button.setStateListAnimator(null);
    }

    private static void setButtonStyle(@NonNull Button button, Drawable background, int textColor) {
        button.setBackground(background);
        button.setTextColor(textColor);
        // Resets any custom typeface to the default.
        button.setTypeface(Typeface.DEFAULT);
        // Clearing the transformation method shows the text as set, which undoes any caps
        // transformation a theme's button style applies.
        button.setTransformationMethod(null);
    }

    @NonNull
    private static Drawable createButtonBackground(float cornerRadius, int backgroundColor, float strokeWidth, int strokeColor) {
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColor(backgroundColor);
        gradient.setCornerRadius(cornerRadius);
        // The float stroke width is cut to whole pixels, so 1.7 becomes 1. In fill mode the width
        // is 0 and the colour transparent, so no outline shows.
        gradient.setStroke((int) strokeWidth, strokeColor);
        return gradient;
    }
}
