/*
 * Holds typed references to the five labels of one maggio_toc_entry layout, under a LinearLayout
 * root. Callers either inflate a new entry or call bind on an existing view. bind resolves the
 * author, description, kicker, page number and title labels in that order and throws on the first
 * one that is missing.
 */
package fi.selbenix.maggio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.R;

public final class MaggioTocEntryBinding {
    @NonNull
    public final TextView maggioTocEntryAuthorLabel;
    @NonNull
    public final TextView maggioTocEntryDescriptionLabel;
    @NonNull
    public final TextView maggioTocEntryKickerLabel;
    @NonNull
    public final TextView maggioTocEntryPageNumberLabel;
    @NonNull
    public final TextView maggioTocEntryTitleLabel;
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public static MaggioTocEntryBinding inflate(@NonNull LayoutInflater layoutInflater) {
        // With no parent, the root's layout_ attributes are not turned into layout params.
        return inflate(layoutInflater, (ViewGroup) null, false);
    }

    @NonNull
    public View getRoot() {
        return getRootView();
    }

    @NonNull
    public static MaggioTocEntryBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean z) {
        // Passing viewGroup with attachToRoot false lets the parent generate layout params without
        // adding the view, so the addView below is the only place the view is attached.
        View viewInflate = layoutInflater.inflate(R.layout.maggio_toc_entry, viewGroup, false);
        // A true z with a null viewGroup throws NullPointerException at addView.
        if (z) {
            viewGroup.addView(viewInflate);
        }
        return bind(viewInflate);
    }

    @NonNull
    public LinearLayout getRootView() {
        return this.rootView;
    }

    private MaggioTocEntryBinding(@NonNull LinearLayout linearLayout, @NonNull TextView textView, @NonNull TextView textView2, @NonNull TextView textView3, @NonNull TextView textView4, @NonNull TextView textView5) {
        this.rootView = linearLayout;
        this.maggioTocEntryAuthorLabel = textView;
        this.maggioTocEntryDescriptionLabel = textView2;
        this.maggioTocEntryKickerLabel = textView3;
        this.maggioTocEntryPageNumberLabel = textView4;
        this.maggioTocEntryTitleLabel = textView5;
    }

    @NonNull
    public static MaggioTocEntryBinding bind(@NonNull View view) {
        // Each lookup reuses i, so if the kicker label is absent, i holds
        // maggioTocEntryKickerLabel and the title label is never looked up.
        int i = R.id.maggioTocEntryAuthorLabel;
        TextView textView = (TextView) ViewBindings.findChildViewById(view, i);
        if (textView != null) {
            i = R.id.maggioTocEntryDescriptionLabel;
            TextView textView2 = (TextView) ViewBindings.findChildViewById(view, i);
            if (textView2 != null) {
                i = R.id.maggioTocEntryKickerLabel;
                TextView textView3 = (TextView) ViewBindings.findChildViewById(view, i);
                if (textView3 != null) {
                    i = R.id.maggioTocEntryPageNumberLabel;
                    TextView textView4 = (TextView) ViewBindings.findChildViewById(view, i);
                    if (textView4 != null) {
                        i = R.id.maggioTocEntryTitleLabel;
                        TextView textView5 = (TextView) ViewBindings.findChildViewById(view, i);
                        if (textView5 != null) {
                            // The arguments follow the lookup order of author, description,
                            // kicker, page number and title, matching the constructor's
                            // assignments. The root must be a LinearLayout or the cast throws
                            // ClassCastException.
                            return new MaggioTocEntryBinding((LinearLayout) view, textView, textView2, textView3, textView4, textView5);
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
