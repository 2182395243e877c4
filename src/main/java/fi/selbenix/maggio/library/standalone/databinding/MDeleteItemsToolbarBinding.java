/*
 * Binds the delete-items toolbar layout to typed view references, so callers reach its buttons and
 * panels without repeated lookups. Both inflate overloads end in bind, and a caller holding an
 * already inflated root can call bind directly. bind looks up each required child by ID and builds
 * the immutable holder only when all six are found; otherwise it throws, naming the first missing
 * ID. The root LinearLayout is exposed twice: as the private root returned by getRoot and as the
 * public mDeleteItemsToolbar field.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MDeleteItemsToolbarBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final LinearLayout mDeleteItemsToolbar;
    @NonNull
    public final Button mToolbarDeleteItemsButton;
    @NonNull
    public final Button mToolbarDeleteItemsDeleteButton;
    @NonNull
    public final Button mToolbarDeleteItemsDoneButton;
    @NonNull
    public final LinearLayout mToolbarDeleteItemsEditActive;
    @NonNull
    public final LinearLayout mToolbarDeleteItemsEditInactive;
    @NonNull
    public final Button mToolbarDeleteItemsSelectAllButton;

    /**
     * Inflates with no parent, so the root gets no layout params from a container and is not
     * attached anywhere.
     */
    @NonNull
    public static MDeleteItemsToolbarBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return MDeleteItemsToolbarBinding.inflate(layoutInflater, null, false);
    }

    @NonNull
    public View getRoot() {
        // Returns the same object as getRoot_2, typed only as View.
        return this.getRoot_2();
    }

    @NonNull
    public static MDeleteItemsToolbarBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // Passing the parent while keeping attach false lets the inflater build layout params for
        // the root from the parent's type without adding it; attaching is then done by hand below.
        // If attachToParent is true and the parent is null, addView throws a NullPointerException.
        View view = layoutInflater.inflate(R.layout.m_delete_items_toolbar, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(view);
        }
        return MDeleteItemsToolbarBinding.bind(view);
    }

    @NonNull
    public LinearLayout getRoot_2() {
        return this.rootView;
    }

    private MDeleteItemsToolbarBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout mDeleteItemsToolbar, @NonNull Button mToolbarDeleteItemsButton, @NonNull Button mToolbarDeleteItemsDeleteButton, @NonNull Button mToolbarDeleteItemsDoneButton, @NonNull LinearLayout mToolbarDeleteItemsEditActive, @NonNull LinearLayout mToolbarDeleteItemsEditInactive, @NonNull Button mToolbarDeleteItemsSelectAllButton) {
        this.rootView = rootView;
        this.mDeleteItemsToolbar = mDeleteItemsToolbar;
        this.mToolbarDeleteItemsButton = mToolbarDeleteItemsButton;
        this.mToolbarDeleteItemsDeleteButton = mToolbarDeleteItemsDeleteButton;
        this.mToolbarDeleteItemsDoneButton = mToolbarDeleteItemsDoneButton;
        this.mToolbarDeleteItemsEditActive = mToolbarDeleteItemsEditActive;
        this.mToolbarDeleteItemsEditInactive = mToolbarDeleteItemsEditInactive;
        this.mToolbarDeleteItemsSelectAllButton = mToolbarDeleteItemsSelectAllButton;
    }

    @NonNull
    public static MDeleteItemsToolbarBinding bind(@NonNull View view) {
        // The cast assumes the layout's root is a LinearLayout; any other root type throws
        // ClassCastException before any child lookup.
        LinearLayout linearLayout = (LinearLayout)view;
        Button button2;
        Button button3;
        LinearLayout linearLayout2;
        LinearLayout linearLayout3;
        Button button4;
        // id tracks the last looked-up view so a missing one can be reported
        int id = R.id.m_toolbar_delete_items_button;
        Button button = ViewBindings.findChildViewById(view, id);
        // The lookups are chained with short-circuit && so the first null stops the chain. For
        // example, if the done button is absent, id last held m_toolbar_delete_items_done_button,
        // and the edit-active lookup and those after it never run.
        if (button != null && (button2 = ViewBindings.findChildViewById(view, id = R.id.m_toolbar_delete_items_delete_button)) != null && (button3 = ViewBindings.findChildViewById(view, id = R.id.m_toolbar_delete_items_done_button)) != null && (linearLayout2 = ViewBindings.findChildViewById(view, id = R.id.m_toolbar_delete_items_edit_active)) != null && (linearLayout3 = ViewBindings.findChildViewById(view, id = R.id.m_toolbar_delete_items_edit_inactive)) != null && (button4 = ViewBindings.findChildViewById(view, id = R.id.m_toolbar_delete_items_select_all_button)) != null) {
            // The same root view fills both the rootView and mDeleteItemsToolbar slots.
            return new MDeleteItemsToolbarBinding(linearLayout, linearLayout, button, button2, button3, linearLayout2, linearLayout3, button4);
        }
        // getResourceName turns the numeric ID into its package:type/entry name, so the message
        // shows a readable ID rather than an integer.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
