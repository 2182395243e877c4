/*
 * Wraps the m_paywall_meter_strip layout, whose LinearLayout root is exposed both by getRoot and
 * as the mPaywallMeterStrip field. It also holds a separator view, a button and a text view found
 * beneath that root. The inflate overloads build the hierarchy and hand it to bind, which resolves
 * the three children in order and fails with a NullPointerException naming the first missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

@SuppressWarnings("checkstyle:AvoidStarImport")
public final class MPaywallMeterStripBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View mPaywallMeterSeparator;

  /**
   * Same object as rootView. bind takes it by casting the root rather than by an id lookup.
   */
  @NonNull
  public final LinearLayout mPaywallMeterStrip;

  @NonNull
  public final Button mPaywallMeterStripButton;

  @NonNull
  public final TextView mPaywallMeterStripText;

  private MPaywallMeterStripBinding(@NonNull LinearLayout rootView,
      @NonNull View mPaywallMeterSeparator, @NonNull LinearLayout mPaywallMeterStrip,
      @NonNull Button mPaywallMeterStripButton, @NonNull TextView mPaywallMeterStripText) {
    this.rootView = rootView;
    this.mPaywallMeterSeparator = mPaywallMeterSeparator;
    this.mPaywallMeterStrip = mPaywallMeterStrip;
    this.mPaywallMeterStripButton = mPaywallMeterStripButton;
    this.mPaywallMeterStripText = mPaywallMeterStripText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MPaywallMeterStripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPaywallMeterStripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached even when attaching is requested, because the attaching form of inflate
    // would return the parent rather than the strip root.
    View root = inflater.inflate(R.layout.m_paywall_meter_strip, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPaywallMeterStripBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.m_paywall_meter_separator;
      View mPaywallMeterSeparator = ViewBindings.findChildViewById(rootView, id);
      if (mPaywallMeterSeparator == null) {
        break missingId;
      }

      // No lookup or null check is needed here, because the strip is the root itself. The cast
      // throws ClassCastException if the root is not a LinearLayout.
      LinearLayout mPaywallMeterStrip = (LinearLayout) rootView;

      id = R.id.m_paywall_meter_strip_button;
      Button mPaywallMeterStripButton = ViewBindings.findChildViewById(rootView, id);
      if (mPaywallMeterStripButton == null) {
        break missingId;
      }

      id = R.id.m_paywall_meter_strip_text;
      TextView mPaywallMeterStripText = ViewBindings.findChildViewById(rootView, id);
      if (mPaywallMeterStripText == null) {
        break missingId;
      }

      return new MPaywallMeterStripBinding((LinearLayout) rootView, mPaywallMeterSeparator,
          mPaywallMeterStrip, mPaywallMeterStripButton, mPaywallMeterStripText);
    }
    // Reached only through a break. For example, with the button missing, id is
    // R.id.m_paywall_meter_strip_button here, and the message ends with that entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
