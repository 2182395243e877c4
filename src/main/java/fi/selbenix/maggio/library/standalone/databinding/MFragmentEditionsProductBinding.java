/*
 * Binds the editions product fragment: a FrameLayout holding an empty-state text, a
 * swipe-to-refresh container, a loading spinner and a RecyclerView. Callers inflate through either
 * overload or pass an existing root to bind. bind resolves the four children in a fixed order,
 * builds the holder when all are present, and throws on the first one it cannot find.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MFragmentEditionsProductBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final TextView mEmpty;
    @NonNull
    public final SwipeRefreshLayout mIssuesRefreshContainer;
    @NonNull
    public final ProgressBar mLoading;
    @NonNull
    public final RecyclerView mRecyclerView;

    @NonNull
    public static MFragmentEditionsProductBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return MFragmentEditionsProductBinding.inflate(layoutInflater, null, false);
    }

    @NonNull
    public View getRoot() {
        return this.getRoot_2();
    }

    @NonNull
    public static MFragmentEditionsProductBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // The parent is used only for layout params during inflation; attaching happens below and
        // requires a non-null parent.
        View view = layoutInflater.inflate(R.layout.m_fragment_editions_product, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(view);
        }
        return MFragmentEditionsProductBinding.bind(view);
    }

    @NonNull
    public FrameLayout getRoot_2() {
        return this.rootView;
    }

    private MFragmentEditionsProductBinding(@NonNull FrameLayout rootView, @NonNull TextView mEmpty, @NonNull SwipeRefreshLayout mIssuesRefreshContainer, @NonNull ProgressBar mLoading, @NonNull RecyclerView mRecyclerView) {
        this.rootView = rootView;
        this.mEmpty = mEmpty;
        this.mIssuesRefreshContainer = mIssuesRefreshContainer;
        this.mLoading = mLoading;
        this.mRecyclerView = mRecyclerView;
    }

    @NonNull
    public static MFragmentEditionsProductBinding bind(@NonNull View view) {
        SwipeRefreshLayout swipeRefreshLayout;
        ProgressBar progressBar;
        RecyclerView recyclerView;
        int id = R.id.m_empty;
        TextView textView = ViewBindings.findChildViewById(view, id);
        // The lookup order is m_empty, m_issues_refresh_container, m_loading, m_recycler_view.
        // With short-circuit evaluation, if both m_loading and m_recycler_view are absent, only
        // m_loading is reported. findChildViewById searches beneath the root rather than the root
        // itself, so the recycler view is found even when it is nested inside the refresh
        // container.
        if (textView != null && (swipeRefreshLayout = ViewBindings.findChildViewById(view, id = R.id.m_issues_refresh_container)) != null && (progressBar = ViewBindings.findChildViewById(view, id = R.id.m_loading)) != null && (recyclerView = ViewBindings.findChildViewById(view, id = R.id.m_recycler_view)) != null) {
            // The root is cast to FrameLayout here; a root of another type throws
            // ClassCastException even though every child was found.
            return new MFragmentEditionsProductBinding((FrameLayout)view, textView, swipeRefreshLayout, progressBar, recyclerView);
        }
        // The message uses the resource name of the last ID tried, which is the one that returned
        // null.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
