/*
 * Binds the library screen's layout. inflate creates the view tree, and bind fetches four required
 * children by id in a fixed order, then casts the root to a CoordinatorLayout and stores all five
 * views in final fields. Instances come only from bind, so a binding either holds every view or is
 * never made. Callers use the public fields for the bottom navigation bar, the two frame
 * containers and the swipe refresh layout.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.selbenix.maggio.library.standalone.R;

public final class MActivityLibraryBinding {
    private final CoordinatorLayout rootView;

    public final BottomNavigationView mBottomNavigationBar;
    public final FrameLayout mLibraryContentView;
    public final FrameLayout mLibraryFragmentContainer;
    public final SwipeRefreshLayout mRemoteDataLoadingIndicator;

    public static MActivityLibraryBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * Returns the same object as getRoot_2, typed as a plain View.
     */
    public View getRoot() {
        return getRoot_2();
    }

    /**
     * Passing viewGroup lets the inflater build layout params for that parent, while attaching
     * stays under the control of attachToParent. A true attachToParent needs a non-null viewGroup
     * for addView.
     */
    public static MActivityLibraryBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R.layout.m_activity_library, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public CoordinatorLayout getRoot_2() {
        return this.rootView;
    }

    private MActivityLibraryBinding(CoordinatorLayout rootView, BottomNavigationView mBottomNavigationBar, FrameLayout mLibraryContentView, FrameLayout mLibraryFragmentContainer, SwipeRefreshLayout mRemoteDataLoadingIndicator) {
        this.rootView = rootView;
        this.mBottomNavigationBar = mBottomNavigationBar;
        this.mLibraryContentView = mLibraryContentView;
        this.mLibraryFragmentContainer = mLibraryFragmentContainer;
        this.mRemoteDataLoadingIndicator = mRemoteDataLoadingIndicator;
    }

    /**
     * Each lookup first stores its id in id, so when a lookup returns null, the nested ifs fall
     * through to the throw with id still naming that view. For example, if the bottom navigation
     * bar is found but the content view is not, the message names m_library_content_view and the
     * last two views are never searched.
     */
    public static MActivityLibraryBinding bind(View rootView) {
        int id = R.id.m_bottom_navigation_bar;
        BottomNavigationView bottomNavigationView = (BottomNavigationView) ViewBindings.findChildViewById(rootView, id);
        if (bottomNavigationView != null) {
            id = R.id.m_library_content_view;
            FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (frameLayout != null) {
                id = R.id.m_library_fragment_container;
                FrameLayout frameLayout2 = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                if (frameLayout2 != null) {
                    id = R.id.m_remote_data_loading_indicator;
                    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
                    if (swipeRefreshLayout != null) {
                        // This cast assumes the layout's top element is a CoordinatorLayout; any
                        // other type throws ClassCastException here, after all four lookups have
                        // passed.
                        return new MActivityLibraryBinding((CoordinatorLayout) rootView, bottomNavigationView, frameLayout, frameLayout2, swipeRefreshLayout);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
