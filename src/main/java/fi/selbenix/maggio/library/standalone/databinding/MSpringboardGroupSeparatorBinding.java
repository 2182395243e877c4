/*
 * Binds the m_springboard_group_separator layout, a LinearLayout root with one TextView for the
 * separator label, either by inflating it or by wrapping an existing root.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

@SuppressWarnings("checkstyle:AvoidStarImport")
public final class MSpringboardGroupSeparatorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mGroupSeparatorText;

  private MSpringboardGroupSeparatorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mGroupSeparatorText) {
    this.rootView = rootView;
    this.mGroupSeparatorText = mGroupSeparatorText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MSpringboardGroupSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MSpringboardGroupSeparatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the separator's own root, not the parent, reaches bind. parent must be
    // non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.m_springboard_group_separator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MSpringboardGroupSeparatorBinding bind(@NonNull View rootView) {
    // With a single required view there is no labeled block: the one lookup is checked directly,
    // and bind throws at once if it fails.
    int id = R.id.m_group_separator_text;
    TextView mGroupSeparatorText = ViewBindings.findChildViewById(rootView, id);
    if (mGroupSeparatorText == null) {
      // getResourceName turns the id into a package:type/entry string, so the message shows which
      // view the layout lacks.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Casting to LinearLayout throws ClassCastException for any other root type.
    return new MSpringboardGroupSeparatorBinding((LinearLayout) rootView, mGroupSeparatorText);
  }
}
