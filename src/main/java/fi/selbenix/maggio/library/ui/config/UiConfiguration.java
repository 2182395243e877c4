/*
 * Bundles an app context, a ColorConfiguration and an AppUiConfiguration for UI code, and derives
 * two values from them: a button style and the tab bar indicator height in pixels. The style is
 * BUTTON_STYLE_FILL when the relevant configured button background is not transparent, and
 * BUTTON_STYLE_BORDER otherwise. That value is the one ColorConfiguration's button styling methods
 * accept.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.Context;

import androidx.annotation.IntDef;

import fi.selbenix.common.Helpers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UiConfiguration {

    /**
     * Limits annotated ints to the two style constants for lint checks; with SOURCE retention the
     * annotation does not exist at runtime.
     */
    @IntDef({BUTTON_STYLE_BORDER, BUTTON_STYLE_FILL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ButtonsStyle {}

    public static final int BUTTON_STYLE_BORDER = 0;
    public static final int BUTTON_STYLE_FILL = 1;

    private final Context mContext;
    private final ColorConfiguration mColorConfiguration;
    private final AppUiConfiguration mAppUiConfiguration;

    public UiConfiguration(Context appContext, ColorConfiguration colorConfig, AppUiConfiguration uiConfig) {
        mContext = appContext;
        mColorConfiguration = colorConfig;
        mAppUiConfiguration = uiConfig;
    }

    public AppUiConfiguration getAppUiConfiguration() {
        return mAppUiConfiguration;
    }

    public @ButtonsStyle int getButtonStyle(boolean isSpecialButton) {
        if (isSpecialButton) {
            return mColorConfiguration.specialButtonIsSolid() ? BUTTON_STYLE_FILL : BUTTON_STYLE_BORDER;
        } else {
            return mColorConfiguration.normalButtonIsSolid() ? BUTTON_STYLE_FILL : BUTTON_STYLE_BORDER;
        }
    }

    public ColorConfiguration getColorsConfiguration() {
        return mColorConfiguration;
    }

    public float getTabBarSelectedIndicatorHeight() {
        return Helpers.convertDpToPixels(mContext, mAppUiConfiguration.getTabBarSelectedIndicatorHeightDP());
    }
}
