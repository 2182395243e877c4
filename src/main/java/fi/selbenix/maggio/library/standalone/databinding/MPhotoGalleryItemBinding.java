/*
 * Binds one m_photo_gallery_item page: a RelativeLayout root holding a ZoomImageView photo and a
 * caption TextView inside a FrameLayout caption container. inflate creates the page, optionally
 * adds it to a parent, and passes it to bind. bind fetches the three views by id and throws a
 * NullPointerException naming the first one it cannot find.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.news.photogallery.ZoomImageView;
import fi.selbenix.maggio.library.standalone.R;

@SuppressWarnings("checkstyle:AvoidStarImport")
public final class MPhotoGalleryItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ZoomImageView mGalleryPhoto;

  @NonNull
  public final TextView mGalleryPhotoCaption;

  @NonNull
  public final FrameLayout mGalleryPhotoCaptionContainer;

  /**
   * Called only from bind, with all three views already checked for null.
   */
  private MPhotoGalleryItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ZoomImageView mGalleryPhoto, @NonNull TextView mGalleryPhotoCaption,
      @NonNull FrameLayout mGalleryPhotoCaptionContainer) {
    this.rootView = rootView;
    this.mGalleryPhoto = mGalleryPhoto;
    this.mGalleryPhotoCaption = mGalleryPhotoCaption;
    this.mGalleryPhotoCaptionContainer = mGalleryPhotoCaptionContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MPhotoGalleryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPhotoGalleryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When given, parent only shapes the root's layout params here. Adding the root to parent is
    // done separately below, so this method keeps hold of the item root rather than the parent.
    View root = inflater.inflate(R.layout.m_photo_gallery_item, parent, false);
    if (attachToParent) {
      // Needs a non-null parent; a null parent with attachToParent true throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPhotoGalleryItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Every lookup, including the caption's, starts from rootView, so nesting the caption inside
      // its container does not change how it is found.
      id = R.id.m_gallery_photo;
      ZoomImageView mGalleryPhoto = ViewBindings.findChildViewById(rootView, id);
      if (mGalleryPhoto == null) {
        break missingId;
      }

      id = R.id.m_gallery_photo_caption;
      TextView mGalleryPhotoCaption = ViewBindings.findChildViewById(rootView, id);
      if (mGalleryPhotoCaption == null) {
        break missingId;
      }

      id = R.id.m_gallery_photo_caption_container;
      FrameLayout mGalleryPhotoCaptionContainer = ViewBindings.findChildViewById(rootView, id);
      if (mGalleryPhotoCaptionContainer == null) {
        break missingId;
      }

      // The RelativeLayout cast runs last, so a wrong root type surfaces as ClassCastException
      // only after all three views were found.
      return new MPhotoGalleryItemBinding((RelativeLayout) rootView, mGalleryPhoto,
          mGalleryPhotoCaption, mGalleryPhotoCaptionContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
