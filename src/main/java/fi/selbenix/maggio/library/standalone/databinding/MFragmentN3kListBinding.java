/*
 * Binds the N3k list fragment layout: a FrameLayout root with a refresh container, a nested scroll
 * view, three TouchInterceptorFrameLayout containers and a plain FrameLayout for sticky content.
 * bind resolves all six children by ID in declaration order, with each result taking the field's
 * declared type. It returns the holder only when every child is present; otherwise it throws,
 * naming the first absent ID. Because three fields share a type, they are told apart only by the
 * IDs used in bind.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

public final class MFragmentN3kListBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final TouchInterceptorFrameLayout mAlternateViewContainer;
    @NonNull
    public final NestedScrollView mN3kContentScrollView;
    /**
     * Shares its type with mAlternateViewContainer and mStickyContentView; which view this field
     * holds depends only on the ID looked up for it in bind.
     */
    @NonNull
    public final TouchInterceptorFrameLayout mN3kContentView;
    @NonNull
    public final SwipeRefreshLayout mNewsListRefreshContainer;
    @NonNull
    public final TouchInterceptorFrameLayout mStickyContentView;
    @NonNull
    public final FrameLayout mStickyViewContainer;

    @NonNull
    public static MFragmentN3kListBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return MFragmentN3kListBinding.inflate(layoutInflater, null, false);
    }

    @NonNull
    public View getRoot() {
        return this.getRoot_2();
    }

    @NonNull
    public static MFragmentN3kListBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // Inflates against the parent for layout params without attaching; the addView below runs
        // only when requested and needs a non-null parent.
        View view = layoutInflater.inflate(R.layout.m_fragment_n3k_list, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(view);
        }
        return MFragmentN3kListBinding.bind(view);
    }

    @NonNull
    public FrameLayout getRoot_2() {
        return this.rootView;
    }

    private MFragmentN3kListBinding(@NonNull FrameLayout rootView, @NonNull TouchInterceptorFrameLayout mAlternateViewContainer, @NonNull NestedScrollView mN3kContentScrollView, @NonNull TouchInterceptorFrameLayout mN3kContentView, @NonNull SwipeRefreshLayout mNewsListRefreshContainer, @NonNull TouchInterceptorFrameLayout mStickyContentView, @NonNull FrameLayout mStickyViewContainer) {
        this.rootView = rootView;
        this.mAlternateViewContainer = mAlternateViewContainer;
        this.mN3kContentScrollView = mN3kContentScrollView;
        this.mN3kContentView = mN3kContentView;
        this.mNewsListRefreshContainer = mNewsListRefreshContainer;
        this.mStickyContentView = mStickyContentView;
        this.mStickyViewContainer = mStickyViewContainer;
    }

    @NonNull
    public static MFragmentN3kListBinding bind(@NonNull View view) {
        NestedScrollView nestedScrollView;
        TouchInterceptorFrameLayout touchInterceptorFrameLayout2;
        SwipeRefreshLayout swipeRefreshLayout;
        TouchInterceptorFrameLayout touchInterceptorFrameLayout3;
        FrameLayout frameLayout;
        // The numbered local names follow lookup order: the plain one is the alternate container,
        // 2 is the content view and 3 is the sticky content view.
        int id = R.id.m_alternate_view_container;
        TouchInterceptorFrameLayout touchInterceptorFrameLayout = ViewBindings.findChildViewById(view, id);
        // findChildViewById returns its result as the requested type without checking it. A view
        // with a matching ID but a different class therefore fails with ClassCastException at the
        // assignment, not with the missing-view error below.
        if (touchInterceptorFrameLayout != null && (nestedScrollView = ViewBindings.findChildViewById(view, id = R.id.m_n3k_content_scroll_view)) != null && (touchInterceptorFrameLayout2 = ViewBindings.findChildViewById(view, id = R.id.m_n3k_content_view)) != null && (swipeRefreshLayout = ViewBindings.findChildViewById(view, id = R.id.m_news_list_refresh_container)) != null && (touchInterceptorFrameLayout3 = ViewBindings.findChildViewById(view, id = R.id.m_sticky_content_view)) != null && (frameLayout = ViewBindings.findChildViewById(view, id = R.id.m_sticky_view_container)) != null) {
            // The arguments are positional and three of them share a type. Swapping two of those
            // would still compile but would put the wrong view in a field.
            return new MFragmentN3kListBinding((FrameLayout)view, touchInterceptorFrameLayout, nestedScrollView, touchInterceptorFrameLayout2, swipeRefreshLayout, touchInterceptorFrameLayout3, frameLayout);
        }
        // id holds the first lookup in the chain that returned null, and its resource name is what
        // the message reports.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
