/*
 * Binds the m_photo_gallery layout: a RelativeLayout root holding a close button, a count text
 * view, a toolbar and a CustomViewPager. Callers either inflate it through one of the two inflate
 * methods or pass an already inflated root to bind. Both routes end in bind, which looks up the
 * four views in a fixed order and builds the binding only if each lookup succeeds; otherwise it
 * throws a NullPointerException naming the missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;

@SuppressWarnings("checkstyle:AvoidStarImport")
public final class MPhotoGalleryBinding implements ViewBinding {
  /**
   * Held as RelativeLayout because bind casts the root to that type. A different root type fails
   * at that cast, which runs only after all four lookups have succeeded.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button mPhotoGalleryCloseButton;

  @NonNull
  public final TextView mPhotoGalleryCountIndicator;

  @NonNull
  public final Toolbar mPhotoGalleryToolbar;

  @NonNull
  public final CustomViewPager mPhotoGalleryViewPager;

  /**
   * Only bind calls this, after every lookup returned a view, which is what the NonNull
   * annotations rely on.
   */
  private MPhotoGalleryBinding(@NonNull RelativeLayout rootView,
      @NonNull Button mPhotoGalleryCloseButton,
      @NonNull TextView mPhotoGalleryCountIndicator, @NonNull Toolbar mPhotoGalleryToolbar,
      @NonNull CustomViewPager mPhotoGalleryViewPager) {
    this.rootView = rootView;
    this.mPhotoGalleryCloseButton = mPhotoGalleryCloseButton;
    this.mPhotoGalleryCountIndicator = mPhotoGalleryCountIndicator;
    this.mPhotoGalleryToolbar = mPhotoGalleryToolbar;
    this.mPhotoGalleryViewPager = mPhotoGalleryViewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached inflate with no parent; the caller must add getRoot to a container
    // itself if it should be shown.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the gallery root that bind expects.
    // Attaching, if requested, happens on the next lines.
    View root = inflater.inflate(R.layout.m_photo_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPhotoGalleryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in the order close button, count indicator, toolbar, view pager. If the
      // toolbar and the view pager are both missing, only the toolbar id is reported.
      id = R.id.m_photo_gallery_close_button;
      Button mPhotoGalleryCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (mPhotoGalleryCloseButton == null) {
        break missingId;
      }

      id = R.id.m_photo_gallery_count_indicator;
      TextView mPhotoGalleryCountIndicator = ViewBindings.findChildViewById(rootView, id);
      if (mPhotoGalleryCountIndicator == null) {
        break missingId;
      }

      id = R.id.m_photo_gallery_toolbar;
      Toolbar mPhotoGalleryToolbar = ViewBindings.findChildViewById(rootView, id);
      if (mPhotoGalleryToolbar == null) {
        break missingId;
      }

      id = R.id.m_photo_gallery_view_pager;
      CustomViewPager mPhotoGalleryViewPager = ViewBindings.findChildViewById(rootView, id);
      if (mPhotoGalleryViewPager == null) {
        break missingId;
      }

      return new MPhotoGalleryBinding((RelativeLayout) rootView, mPhotoGalleryCloseButton,
          mPhotoGalleryCountIndicator, mPhotoGalleryToolbar, mPhotoGalleryViewPager);
    }
    // getResourceName throws Resources.NotFoundException if the id has no name in the root's
    // resources, and that exception would replace the NullPointerException below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
