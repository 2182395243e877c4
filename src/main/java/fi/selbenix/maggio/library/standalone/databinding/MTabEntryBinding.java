/*
 * Holds typed references into the m_tab_entry layout: a LinearLayout root and the TextView with id
 * m_tab_entry_title_label. The inflate overloads build the view tree and hand it to bind. bind
 * looks up the child by id and throws a NullPointerException naming that id if it is absent. The
 * private constructor is reached only through bind, so every instance has both references set.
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

public final class MTabEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mTabEntryTitleLabel;

  @NonNull
  public static MTabEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the inflated root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MTabEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.m_tab_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MTabEntryBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so the error can name the missing view.
    int id;
    missingId: {
      id = R.id.m_tab_entry_title_label;
      TextView mTabEntryTitleLabel = ViewBindings.findChildViewById(rootView, id);
      if (mTabEntryTitleLabel == null) {
        break missingId;
      }

      return new MTabEntryBinding((LinearLayout) rootView, mTabEntryTitleLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  private MTabEntryBinding(@NonNull LinearLayout rootView, @NonNull TextView mTabEntryTitleLabel) {
    this.rootView = rootView;
    this.mTabEntryTitleLabel = mTabEntryTitleLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
