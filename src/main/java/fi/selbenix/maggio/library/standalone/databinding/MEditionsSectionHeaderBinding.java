/*
 * Binds the editions section header layout, a LinearLayout holding an indicator image and a title
 * text, to typed fields. Either inflate overload creates the view and hands it to bind. bind
 * resolves both children by ID and fails with a NullPointerException naming whichever one is
 * missing first.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MEditionsSectionHeaderBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final ImageView mSectionIndicator;
    @NonNull
    public final TextView mSectionTitle;

    @NonNull
    public static MEditionsSectionHeaderBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return MEditionsSectionHeaderBinding.inflate(layoutInflater, null, false);
    }

    @NonNull
    public View getRoot() {
        return this.getRoot_2();
    }

    @NonNull
    public static MEditionsSectionHeaderBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // Inflating against the parent without attaching gives the root layout params that match
        // that parent. The manual addView then attaches it only when asked, and it needs a
        // non-null parent.
        View view = layoutInflater.inflate(R.layout.m_editions_section_header, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(view);
        }
        return MEditionsSectionHeaderBinding.bind(view);
    }

    @NonNull
    public LinearLayout getRoot_2() {
        return this.rootView;
    }

    private MEditionsSectionHeaderBinding(@NonNull LinearLayout rootView, @NonNull ImageView mSectionIndicator, @NonNull TextView mSectionTitle) {
        this.rootView = rootView;
        this.mSectionIndicator = mSectionIndicator;
        this.mSectionTitle = mSectionTitle;
    }

    @NonNull
    public static MEditionsSectionHeaderBinding bind(@NonNull View view) {
        TextView textView;
        // id starts at the indicator and is reassigned inside the condition, so at the throw it
        // names the lookup that returned null.
        int id = R.id.m_section_indicator;
        ImageView imageView = ViewBindings.findChildViewById(view, id);
        if (imageView != null && (textView = ViewBindings.findChildViewById(view, id = R.id.m_section_title)) != null) {
            // The root is cast, not looked up; a root that is not a LinearLayout throws
            // ClassCastException here.
            return new MEditionsSectionHeaderBinding((LinearLayout)view, imageView, textView);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
