/*
 * Binds the edition opener screen: a FrameLayout root with a close text view, a cover that is
 * itself an issue grid item, and a progress spinner. bind first looks up the close view and the
 * cover container. It then binds the cover through MRecyclerGridItemIssueBinding.bind, so the
 * cover's own children become reachable via editionOpenerCover, and only then looks up the
 * spinner. A missing close view, cover or spinner ends in a NullPointerException naming its ID.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MFragmentEditionOpenerBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final TextView editionOpenerCloseButton;
    /**
     * Holds a nested binding object rather than a view; the cover's children are reached through
     * that binding's own fields.
     */
    @NonNull
    public final MRecyclerGridItemIssueBinding editionOpenerCover;
    @NonNull
    public final ProgressBar editionOpenerSpinner;

    @NonNull
    public static MFragmentEditionOpenerBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return MFragmentEditionOpenerBinding.inflate(layoutInflater, null, false);
    }

    @NonNull
    public View getRoot() {
        return this.getRoot_2();
    }

    @NonNull
    public static MFragmentEditionOpenerBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // Inflates against the parent so the root gets matching layout params, then attaches by
        // hand only when attachToParent is true.
        View view = layoutInflater.inflate(R.layout.m_fragment_edition_opener, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(view);
        }
        return MFragmentEditionOpenerBinding.bind(view);
    }

    @NonNull
    public FrameLayout getRoot_2() {
        return this.rootView;
    }

    private MFragmentEditionOpenerBinding(@NonNull FrameLayout rootView, @NonNull TextView editionOpenerCloseButton, @NonNull MRecyclerGridItemIssueBinding editionOpenerCover, @NonNull ProgressBar editionOpenerSpinner) {
        this.rootView = rootView;
        this.editionOpenerCloseButton = editionOpenerCloseButton;
        this.editionOpenerCover = editionOpenerCover;
        this.editionOpenerSpinner = editionOpenerSpinner;
    }

    @NonNull
    public static MFragmentEditionOpenerBinding bind(@NonNull View view) {
        View coverView;
        int id = R.id.edition_opener_close_button;
        TextView textView = ViewBindings.findChildViewById(view, id);
        if (textView != null && (coverView = ViewBindings.findChildViewById(view, id = R.id.edition_opener_cover)) != null) {
            // The cover is bound before the spinner is looked up, so any exception from this
            // nested bind propagates from here before the spinner is checked.
            MRecyclerGridItemIssueBinding mRecyclerGridItemIssueBinding = MRecyclerGridItemIssueBinding.bind(coverView);
            // id is reassigned only after the cover has been found, so a missing spinner is
            // reported as edition_opener_spinner rather than as the cover ID.
            id = R.id.edition_opener_spinner;
            ProgressBar progressBar = ViewBindings.findChildViewById(view, id);
            if (progressBar != null) {
                return new MFragmentEditionOpenerBinding((FrameLayout)view, textView, mRecyclerGridItemIssueBinding, progressBar);
            }
        }
        // Reached both when the first condition fails and when only the spinner is missing; id
        // names whichever lookup came back null.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
