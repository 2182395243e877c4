/*
 * Holds direct references to the views of one inflated bookmark_cell layout: the image, name,
 * progress text, info area and selection overlay. Both inflate overloads end in bind, and callers
 * can also pass an already inflated view straight to bind. bind looks up each child id in a fixed
 * order. It then either returns an instance with every field set or throws on the first id it
 * cannot find, so no field of a constructed binding is null.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class BookmarkCellBinding
    implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout mCardViewWrapper;

  @NonNull
  public final ImageView mImage;

  @NonNull
  public final RelativeLayout mInfoArea;

  @NonNull
  public final TextView mName;

  @NonNull
  public final TextView mProgressText;

  @NonNull
  public final LinearLayout mSelectedIssueOverlay;

  private BookmarkCellBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout mCardViewWrapper, @NonNull ImageView mImage,
      @NonNull RelativeLayout mInfoArea, @NonNull TextView mName, @NonNull TextView mProgressText,
      @NonNull LinearLayout mSelectedIssueOverlay) {
    this.rootView = rootView;
    this.mCardViewWrapper = mCardViewWrapper;
    this.mImage = mImage;
    this.mInfoArea = mInfoArea;
    this.mName = mName;
    this.mProgressText = mProgressText;
    this.mSelectedIssueOverlay = mSelectedIssueOverlay;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookmarkCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookmarkCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is never attached here. A non-null parent only supplies layout parameters, and
    // attaching is done below, so bind gets the inflated layout root rather than the parent that
    // inflate would return when attaching.
    View root = inflater.inflate(R.layout.bookmark_cell, parent, false);
    if (attachToParent) {
      // Passing attachToParent as true requires a non-null parent, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookmarkCellBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error message.
    int id;
    missingId: {
      // The root must be a LinearLayout. Any other root type fails here with a ClassCastException
      // before any child lookup.
      LinearLayout cardViewWrapper = (LinearLayout) rootView;

      // id is set before each lookup so that after a break it still names the view that was not
      // found. For example, if m_image is found and m_info_area is missing, id ends as
      // R.id.m_info_area.
      id = R.id.m_image;
      ImageView mImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mImage == null) {
        break missingId;
      }

      id = R.id.m_info_area;
      RelativeLayout mInfoArea = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (mInfoArea == null) {
        break missingId;
      }

      id = R.id.m_name;
      TextView mName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mName == null) {
        break missingId;
      }

      id = R.id.m_progress_text;
      TextView mProgressText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mProgressText == null) {
        break missingId;
      }

      id = R.id.m_selected_issue_overlay;
      LinearLayout mSelectedIssueOverlay = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mSelectedIssueOverlay == null) {
        break missingId;
      }

      return new BookmarkCellBinding((LinearLayout) rootView, cardViewWrapper, mImage, mInfoArea,
          mName, mProgressText, mSelectedIssueOverlay);
    }
    // Converts the int id into its full resource name for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
