/*
 * Holds typed references to the fragment_pages layout: its RelativeLayout root, the SpreadPager
 * and the thumbnail grid button. inflate creates the layout and hands it to bind, which fails fast
 * when a required child is missing.
 */
package fi.selbenix.maggio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.view.GridImageButton;
import fi.selbenix.maggio.reader.view.SpreadPager;

public final class FragmentPagesBinding {
    @NonNull
    public final SpreadPager maggioReaderSpreadsPager;
    @NonNull
    private final RelativeLayout rootView;
    @NonNull
    public final GridImageButton showThumbnailGridButton;

    @NonNull
    public static FragmentPagesBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, (ViewGroup) null, false);
    }

    @NonNull
    public View getRoot() {
        // Returns the same object as getRootView, typed as plain View.
        return getRootView();
    }

    @NonNull
    public static FragmentPagesBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean z) {
        // attachToRoot stays false so the returned view is the layout root. When z is true the
        // view is attached afterwards, and viewGroup must then be non-null.
        View viewInflate = layoutInflater.inflate(R.layout.fragment_pages, viewGroup, false);
        if (z) {
            viewGroup.addView(viewInflate);
        }
        return bind(viewInflate);
    }

    @NonNull
    public RelativeLayout getRootView() {
        return this.rootView;
    }

    private FragmentPagesBinding(@NonNull RelativeLayout relativeLayout, @NonNull SpreadPager spreadPager, @NonNull GridImageButton gridImageButton) {
        this.rootView = relativeLayout;
        this.maggioReaderSpreadsPager = spreadPager;
        this.showThumbnailGridButton = gridImageButton;
    }

    @NonNull
    public static FragmentPagesBinding bind(@NonNull View view) {
        // The pager is looked up first, then the button. i keeps the last id tried, so if the
        // pager is missing the message names maggioReaderSpreadsPager and the button is never
        // searched.
        int i = R.id.maggioReaderSpreadsPager;
        SpreadPager spreadPager = (SpreadPager) ViewBindings.findChildViewById(view, i);
        if (spreadPager != null) {
            i = R.id.show_thumbnail_grid_button;
            GridImageButton gridImageButton = (GridImageButton) ViewBindings.findChildViewById(view, i);
            if (gridImageButton != null) {
                // The root must be a RelativeLayout, otherwise this cast throws
                // ClassCastException.
                return new FragmentPagesBinding((RelativeLayout) view, spreadPager, gridImageButton);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
