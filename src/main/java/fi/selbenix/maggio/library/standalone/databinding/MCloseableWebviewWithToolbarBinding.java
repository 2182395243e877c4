/*
 * Binds a layout with a LinearLayout root holding a close button and a toolbar. inflate builds the
 * tree, and bind finds the close button first, then the toolbar, and keeps both with the root. If
 * either is absent, bind throws a NullPointerException naming the first one not found, and no
 * binding is created.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MCloseableWebviewWithToolbarBinding {
    private final LinearLayout rootView;

    public final Button mCloseableWebviewCloseButton;
    public final Toolbar mCloseableWebviewToolbar;

    public static MCloseableWebviewWithToolbarBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public View getRoot() {
        return getRoot_2();
    }

    /**
     * The parent is given to the inflater only for layout params, and addView attaches the view
     * only when attachToParent is true. The returned binding therefore wraps the new root, never
     * the parent, and a true attachToParent needs a non-null viewGroup.
     */
    public static MCloseableWebviewWithToolbarBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R.layout.m_closeable_webview_with_toolbar, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public LinearLayout getRoot_2() {
        return this.rootView;
    }

    private MCloseableWebviewWithToolbarBinding(LinearLayout rootView, Button mCloseableWebviewCloseButton, Toolbar mCloseableWebviewToolbar) {
        this.rootView = rootView;
        this.mCloseableWebviewCloseButton = mCloseableWebviewCloseButton;
        this.mCloseableWebviewToolbar = mCloseableWebviewToolbar;
    }

    /**
     * id holds the close button's id until that button is found. A missing toolbar therefore
     * reports m_closeable_webview_toolbar, while a missing button stops the search before the
     * toolbar is looked up.
     */
    public static MCloseableWebviewWithToolbarBinding bind(View rootView) {
        int id = R.id.m_closeable_webview_close_button;
        Button button = (Button) ViewBindings.findChildViewById(rootView, id);
        if (button != null) {
            id = R.id.m_closeable_webview_toolbar;
            Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
            if (toolbar != null) {
                // The binding is constructed only on this path, where both views were found; the
                // cast then requires the root to be a LinearLayout.
                return new MCloseableWebviewWithToolbarBinding((LinearLayout) rootView, button, toolbar);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
