/*
 * Holds typed references to the views of the activity_issue_reading layout. Both inflate overloads
 * end in bind, which looks up the required children and throws if one is absent. The root
 * DrawerLayout fills two fields, rootView and maggioReaderIssueReadingActivityDrawerLayout.
 */
package fi.selbenix.maggio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.R;

public final class ActivityIssueReadingBinding {
    @NonNull
    public final FrameLayout maggioReaderIssueContentLayout;
    @NonNull
    public final DrawerLayout maggioReaderIssueReadingActivityDrawerLayout;
    @NonNull
    public final ListView maggioReaderIssueTocListView;
    @NonNull
    private final DrawerLayout rootView;

    @NonNull
    public static ActivityIssueReadingBinding inflate(@NonNull LayoutInflater layoutInflater) {
        // Inflates with no parent and no attaching, so the view gets no layout params from a
        // container.
        return inflate(layoutInflater, (ViewGroup) null, false);
    }

    @NonNull
    public View getRoot() {
        return getRootView();
    }

    @NonNull
    public static ActivityIssueReadingBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean z) {
        // Inflating with attachToRoot false makes inflate return the layout root itself; any
        // attaching is done by hand below.
        View viewInflate = layoutInflater.inflate(R.layout.activity_issue_reading, viewGroup, false);
        // When z is true, viewGroup must not be null, or addView throws NullPointerException.
        if (z) {
            viewGroup.addView(viewInflate);
        }
        return bind(viewInflate);
    }

    @NonNull
    public DrawerLayout getRootView() {
        return this.rootView;
    }

    private ActivityIssueReadingBinding(@NonNull DrawerLayout drawerLayout, @NonNull FrameLayout frameLayout, @NonNull DrawerLayout drawerLayout2, @NonNull ListView listView) {
        this.rootView = drawerLayout;
        this.maggioReaderIssueContentLayout = frameLayout;
        this.maggioReaderIssueReadingActivityDrawerLayout = drawerLayout2;
        this.maggioReaderIssueTocListView = listView;
    }

    @NonNull
    public static ActivityIssueReadingBinding bind(@NonNull View view) {
        // i tracks the id of the latest lookup, so the final exception names the first required
        // view that was missing.
        int i = R.id.maggioReaderIssueContentLayout;
        FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(view, i);
        if (frameLayout != null) {
            // The bound view itself must be a DrawerLayout, or this cast throws
            // ClassCastException.
            DrawerLayout drawerLayout = (DrawerLayout) view;
            i = R.id.maggioReaderIssueTocListView;
            ListView listView = (ListView) ViewBindings.findChildViewById(view, i);
            if (listView != null) {
                return new ActivityIssueReadingBinding(drawerLayout, frameLayout, drawerLayout, listView);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
