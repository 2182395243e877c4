/*
 * Binds the app bar layout: a LinearLayout root holding a logo, a centered logo, seven image
 * buttons, a title, a miniplayer container, a button container and a content frame. inflate
 * creates the tree and hands it to bind, which runs thirteen child lookups in a fixed order, each
 * guarded by a null check, and builds the binding only when all of them succeed. The root itself
 * fills mTabbarContent as well as rootView. Callers reach every view through public final fields
 * that are set once in the private constructor and never change.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MButtonsTabbarContentBinding {
    private final LinearLayout rootView;

    public final ImageView mAppLogo;
    public final ImageButton mAppbarBackButton;
    public final ImageButton mAppbarBookmarkButton;
    public final ImageButton mAppbarDownloadsButton;
    public final ImageButton mAppbarNotificationsButton;
    public final ImageButton mAppbarSearchButton;
    public final ImageButton mAppbarSettingsButton;
    public final ImageButton mAppbarShareButton;
    public final TextView mAppbarTitle;
    public final ImageView mCenteredAppLogo;
    /**
     * Holds the root LinearLayout, not a child; bind passes the cast root for it.
     */
    public final LinearLayout mTabbarContent;
    public final LinearLayout mTopBarMiniplayerContainer;
    public final LinearLayout topBarButtonContainer;
    public final FrameLayout topBarContentContainer;

    /**
     * Inflates with no parent, so layout params on the root element are not applied and the view
     * stays detached until the caller adds it somewhere.
     */
    public static MButtonsTabbarContentBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public View getRoot() {
        return getRoot_2();
    }

    /**
     * Inflating with attachToRoot false and then calling addView lets bind work on the new root
     * itself. If the inflater attached the view, it would return the parent instead. A true
     * attachToParent needs a non-null viewGroup.
     */
    public static MButtonsTabbarContentBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R.layout.m_buttons_tabbar_content, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public LinearLayout getRoot_2() {
        return this.rootView;
    }

    /**
     * The constructor is private so that only bind creates instances, after every lookup has
     * succeeded. The arguments follow the field order, with the root appearing again as
     * mTabbarContent.
     */
    private MButtonsTabbarContentBinding(LinearLayout rootView, ImageView mAppLogo, ImageButton mAppbarBackButton, ImageButton mAppbarBookmarkButton, ImageButton mAppbarDownloadsButton, ImageButton mAppbarNotificationsButton, ImageButton mAppbarSearchButton, ImageButton mAppbarSettingsButton, ImageButton mAppbarShareButton, TextView mAppbarTitle, ImageView mCenteredAppLogo, LinearLayout mTabbarContent, LinearLayout mTopBarMiniplayerContainer, LinearLayout topBarButtonContainer, FrameLayout topBarContentContainer) {
        this.rootView = rootView;
        this.mAppLogo = mAppLogo;
        this.mAppbarBackButton = mAppbarBackButton;
        this.mAppbarBookmarkButton = mAppbarBookmarkButton;
        this.mAppbarDownloadsButton = mAppbarDownloadsButton;
        this.mAppbarNotificationsButton = mAppbarNotificationsButton;
        this.mAppbarSearchButton = mAppbarSearchButton;
        this.mAppbarSettingsButton = mAppbarSettingsButton;
        this.mAppbarShareButton = mAppbarShareButton;
        this.mAppbarTitle = mAppbarTitle;
        this.mCenteredAppLogo = mCenteredAppLogo;
        this.mTabbarContent = mTabbarContent;
        this.mTopBarMiniplayerContainer = mTopBarMiniplayerContainer;
        this.topBarButtonContainer = topBarButtonContainer;
        this.topBarContentContainer = topBarContentContainer;
    }

    /**
     * The thirteen lookups each nest inside the previous check, so the first null ends the chain
     * and the shared id points at that view for the message. For example, if all seven buttons are
     * found but the title is missing, id holds m_appbar_title when the throw runs, and the last
     * four lookups are skipped.
     */
    public static MButtonsTabbarContentBinding bind(View rootView) {
        int id = R.id.m_app_logo;
        ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (imageView != null) {
            id = R.id.m_appbar_back_button;
            ImageButton imageButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (imageButton != null) {
                id = R.id.m_appbar_bookmark_button;
                ImageButton imageButton2 = (ImageButton) ViewBindings.findChildViewById(rootView, id);
                if (imageButton2 != null) {
                    id = R.id.m_appbar_downloads_button;
                    ImageButton imageButton3 = (ImageButton) ViewBindings.findChildViewById(rootView, id);
                    if (imageButton3 != null) {
                        id = R.id.m_appbar_notifications_button;
                        ImageButton imageButton4 = (ImageButton) ViewBindings.findChildViewById(rootView, id);
                        if (imageButton4 != null) {
                            id = R.id.m_appbar_search_button;
                            ImageButton imageButton5 = (ImageButton) ViewBindings.findChildViewById(rootView, id);
                            if (imageButton5 != null) {
                                id = R.id.m_appbar_settings_button;
                                ImageButton imageButton6 = (ImageButton) ViewBindings.findChildViewById(rootView, id);
                                if (imageButton6 != null) {
                                    id = R.id.m_appbar_share_button;
                                    ImageButton imageButton7 = (ImageButton) ViewBindings.findChildViewById(rootView, id);
                                    if (imageButton7 != null) {
                                        id = R.id.m_appbar_title;
                                        TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (textView != null) {
                                            id = R.id.m_centered_app_logo;
                                            ImageView imageView2 = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                            if (imageView2 != null) {
                                                // The root cast sits between the lookups, after the
                                                // centered logo and before the miniplayer container.
                                                // If an earlier child is missing, the cast never
                                                // runs. If all earlier children are present and the
                                                // root is not a LinearLayout, ClassCastException is
                                                // thrown here.
                                                LinearLayout linearLayout = (LinearLayout) rootView;
                                                id = R.id.m_top_bar_miniplayer_container;
                                                LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                if (linearLayout2 != null) {
                                                    id = R.id.top_bar_button_container;
                                                    LinearLayout linearLayout3 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                    if (linearLayout3 != null) {
                                                        id = R.id.top_bar_content_container;
                                                        FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                                                        if (frameLayout != null) {
                                                            // linearLayout appears twice, as rootView and as
                                                            // mTabbarContent.
                                                            return new MButtonsTabbarContentBinding(linearLayout, imageView, imageButton, imageButton2, imageButton3, imageButton4, imageButton5, imageButton6, imageButton7, textView, imageView2, linearLayout, linearLayout2, linearLayout3, frameLayout);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The message carries the full resource name of the id in effect when the chain stopped,
        // so a missing view can be found in the layout by name.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
