/*
 * Holds typed references to the views of the thumbnail_grid_fragment layout under a LinearLayout
 * root. inflate builds the layout, and bind resolves the button, title and grid, throwing on the
 * first one that is missing.
 */
package fi.selbenix.maggio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.R;

public final class ThumbnailGridFragmentBinding {
    @NonNull
    public final ImageButton thumbnailGridTocButton;
    @NonNull
    public final GridView thumbnailGridView;
    @NonNull
    public final TextView thumbnailGridToolbarTitle;
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public static ThumbnailGridFragmentBinding inflate(@NonNull LayoutInflater layoutInflater) {
        // With no parent, the inflated root gets no layout params from a container and stays
        // detached.
        return inflate(layoutInflater, (ViewGroup) null, false);
    }

    @NonNull
    public View getRoot() {
        return getRootView();
    }

    @NonNull
    public static ThumbnailGridFragmentBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean z) {
        // Inflating with attachToRoot false returns the layout root itself, which bind needs;
        // attaching happens only below.
        View viewInflate = layoutInflater.inflate(R.layout.thumbnail_grid_fragment, viewGroup, false);
        // A true z requires a non-null viewGroup, otherwise addView throws NullPointerException.
        if (z) {
            viewGroup.addView(viewInflate);
        }
        return bind(viewInflate);
    }

    @NonNull
    public LinearLayout getRootView() {
        return this.rootView;
    }

    private ThumbnailGridFragmentBinding(@NonNull LinearLayout linearLayout, @NonNull ImageButton imageButton, @NonNull TextView textView, @NonNull GridView gridView) {
        this.rootView = linearLayout;
        this.thumbnailGridTocButton = imageButton;
        this.thumbnailGridToolbarTitle = textView;
        this.thumbnailGridView = gridView;
    }

    @NonNull
    public static ThumbnailGridFragmentBinding bind(@NonNull View view) {
        // The lookups run button, title, grid, with i updated before each one, so a missing title
        // yields a message naming thumbnail_grid_toolbar_title.
        int i = R.id.thumbnail_grid_toc_button;
        ImageButton imageButton = (ImageButton) ViewBindings.findChildViewById(view, i);
        if (imageButton != null) {
            i = R.id.thumbnail_grid_toolbar_title;
            TextView textView = (TextView) ViewBindings.findChildViewById(view, i);
            if (textView != null) {
                i = R.id.thumbnail_grid_view;
                GridView gridView = (GridView) ViewBindings.findChildViewById(view, i);
                if (gridView != null) {
                    // The constructor arguments come as button, title, grid, not in the fields'
                    // declared order. The root must be a LinearLayout or the cast throws
                    // ClassCastException.
                    return new ThumbnailGridFragmentBinding((LinearLayout) view, imageButton, textView, gridView);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
