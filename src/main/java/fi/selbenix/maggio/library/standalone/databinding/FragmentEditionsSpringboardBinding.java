/*
 * Holds the views of the editions springboard screen: a swipe-to-refresh container and a recycler
 * view, under a FrameLayout root. The inflate overloads end in bind. bind looks up the two ids in
 * order and either returns a binding with both fields set or throws naming the first id it could
 * not find.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class FragmentEditionsSpringboardBinding
    implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final SwipeRefreshLayout editionsRefreshContainer;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentEditionsSpringboardBinding(@NonNull FrameLayout rootView,
      @NonNull SwipeRefreshLayout editionsRefreshContainer, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.editionsRefreshContainer = editionsRefreshContainer;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditionsSpringboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditionsSpringboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is never attached during inflation, so bind receives the layout root rather than
    // the parent that an attaching inflate would return.
    View root = inflater.inflate(R.layout.fragment_editions_springboard, parent, false);
    if (attachToParent) {
      // Passing true for attachToParent requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditionsSpringboardBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error message.
    int id;
    missingId: {
      // Both ids are searched under the root, not under each other, so this binding does not
      // depend on whether recycler_view sits inside the refresh container.
      id = R.id.editions_refresh_container;
      SwipeRefreshLayout editionsRefreshContainer = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (editionsRefreshContainer == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The FrameLayout cast runs only after both lookups succeed. A root of another type fails
      // here with ClassCastException.
      return new FragmentEditionsSpringboardBinding((FrameLayout) rootView,
          editionsRefreshContainer, recyclerView);
    }
    // id is the one whose lookup returned null: editions_refresh_container if that was missing,
    // otherwise recycler_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
