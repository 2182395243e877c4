/*
 * Holds typed references to the spread_buttons layout: a LinearLayout root with a bookmark
 * ImageButton and a share ImageButton. The inflate overloads create the layout and pass it to
 * bind, which checks that both buttons exist.
 */
package fi.selbenix.maggio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.R;

public final class SpreadButtonsBinding {
    @NonNull
    public final ImageButton bookmarkButton;
    @NonNull
    public final ImageButton shareButton;
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public static SpreadButtonsBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, (ViewGroup) null, false);
    }

    @NonNull
    public View getRoot() {
        // Returns the same LinearLayout as getRootView, widened to View.
        return getRootView();
    }

    @NonNull
    public static SpreadButtonsBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean z) {
        // Inflates without attaching so the layout root is returned. If z is true the view is then
        // added to viewGroup, which must be non-null.
        View viewInflate = layoutInflater.inflate(R.layout.spread_buttons, viewGroup, false);
        if (z) {
            viewGroup.addView(viewInflate);
        }
        return bind(viewInflate);
    }

    @NonNull
    public LinearLayout getRootView() {
        return this.rootView;
    }

    private SpreadButtonsBinding(@NonNull LinearLayout linearLayout, @NonNull ImageButton imageButton, @NonNull ImageButton imageButton2) {
        this.rootView = linearLayout;
        this.bookmarkButton = imageButton;
        this.shareButton = imageButton2;
    }

    @NonNull
    public static SpreadButtonsBinding bind(@NonNull View view) {
        // The bookmark button is checked first; if it is missing, the exception names
        // bookmarkButton and shareButton is not searched.
        int i = R.id.bookmarkButton;
        ImageButton imageButton = (ImageButton) ViewBindings.findChildViewById(view, i);
        if (imageButton != null) {
            i = R.id.shareButton;
            ImageButton imageButton2 = (ImageButton) ViewBindings.findChildViewById(view, i);
            if (imageButton2 != null) {
                // A root that is not a LinearLayout makes this cast throw ClassCastException.
                return new SpreadButtonsBinding((LinearLayout) view, imageButton, imageButton2);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
