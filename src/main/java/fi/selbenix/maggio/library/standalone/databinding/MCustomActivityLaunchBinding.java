/*
 * Binds the launch screen layout: a FrameLayout root with a connection error text, a progress bar
 * and a logo image. inflate builds the tree, and bind finds the text, the progress bar and the
 * logo in that order, throwing on the first one missing. The root is also exposed as
 * mSplashBackgroundView, so both fields refer to the same view.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MCustomActivityLaunchBinding {
    private final FrameLayout rootView;

    public final TextView launchActivityConnectionError;
    public final ProgressBar launchActivityProgressBar;
    /**
     * This is the same view as the root; bind fills it from the cast root, not from a child
     * lookup.
     */
    public final FrameLayout mSplashBackgroundView;
    public final AppCompatImageView mSplashLogoImageView;

    public static MCustomActivityLaunchBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public View getRoot() {
        return getRoot_2();
    }

    /**
     * The parent is passed for layout params only, and addView attaches the view when
     * attachToParent is true, which then needs a non-null viewGroup.
     */
    public static MCustomActivityLaunchBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R.layout.m_custom_activity_launch, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public FrameLayout getRoot_2() {
        return this.rootView;
    }

    private MCustomActivityLaunchBinding(FrameLayout rootView, TextView launchActivityConnectionError, ProgressBar launchActivityProgressBar, FrameLayout mSplashBackgroundView, AppCompatImageView mSplashLogoImageView) {
        this.rootView = rootView;
        this.launchActivityConnectionError = launchActivityConnectionError;
        this.launchActivityProgressBar = launchActivityProgressBar;
        this.mSplashBackgroundView = mSplashBackgroundView;
        this.mSplashLogoImageView = mSplashLogoImageView;
    }

    public static MCustomActivityLaunchBinding bind(View rootView) {
        int id = R.id.launch_activity_connection_error;
        TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textView != null) {
            id = R.id.launch_activity_progress_bar;
            ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (progressBar != null) {
                // The cast runs only after the first two lookups succeed. The root is never looked
                // up by id, because findChildViewById searches the root's children, so the cast
                // root supplies both root fields.
                FrameLayout frameLayout = (FrameLayout) rootView;
                id = R.id.m_splash_logo_image_view;
                AppCompatImageView appCompatImageView = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
                if (appCompatImageView != null) {
                    // frameLayout is passed twice, as rootView and as mSplashBackgroundView.
                    return new MCustomActivityLaunchBinding(frameLayout, textView, progressBar, frameLayout, appCompatImageView);
                }
            }
        }
        // The message names the id held at the failing lookup. For example, if the progress bar is
        // found but the logo is not, it names m_splash_logo_image_view.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
