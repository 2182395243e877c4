/*
 * Connects the legal information screen's layout to typed view references. inflate builds the view
 * tree from the layout resource and hands it to bind, which finds the single required text view
 * and keeps it together with the scroll view root. Callers then read the text view field instead
 * of searching the tree again.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MActivityLegalInformationBinding {
    private final ScrollView rootView;

    public final TextView legalInformationTextView;

    public static MActivityLegalInformationBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public View getRoot() {
        return getRoot_2();
    }

    /**
     * The parent is given to the inflater only so the root gets layout params from it. Attaching
     * happens afterwards through addView, and only when attachToParent is true, so that case needs
     * a non-null viewGroup.
     */
    public static MActivityLegalInformationBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R.layout.m_activity_legal_information, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public ScrollView getRoot_2() {
        return this.rootView;
    }

    private MActivityLegalInformationBinding(ScrollView rootView, TextView legalInformationTextView) {
        this.rootView = rootView;
        this.legalInformationTextView = legalInformationTextView;
    }

    /**
     * When the text view is absent, bind throws, and the message gives the full resource name of
     * the id it looked for. The root is cast to ScrollView, so a layout with another root type
     * fails with ClassCastException.
     */
    public static MActivityLegalInformationBinding bind(View rootView) {
        int id = R.id.legalInformationTextView;
        TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textView != null) {
            return new MActivityLegalInformationBinding((ScrollView) rootView, textView);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
