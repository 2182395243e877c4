/*
 * Binds the articles top bar layout, whose LinearLayout root holds back, close and share buttons
 * and a title. inflate builds the tree and passes it to bind, which casts the root first and then
 * finds the four children by id in order, throwing on the first one that is absent. The root is
 * stored twice, as rootView and as mArticlesTopBarContainer, so both fields name the same view.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MArticlesTopBarContentBinding {
    private final LinearLayout rootView;

    /**
     * This is the same object as the root; bind fills it from the cast root, not from a child
     * lookup.
     */
    public final LinearLayout mArticlesTopBarContainer;
    public final ImageButton mArticlesTopScrollBarBackButton;
    public final Button mArticlesTopScrollBarCloseButton;
    public final ImageButton mArticlesTopScrollBarShareArticleButton;
    public final TextView mArticlesTopScrollBarTitle;

    public static MArticlesTopBarContentBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public View getRoot() {
        return getRoot_2();
    }

    /**
     * The parent is used only for layout params during inflation. addView runs only when
     * attachToParent is true, so bind always receives the new root rather than the parent.
     */
    public static MArticlesTopBarContentBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R.layout.m_articles_top_bar_content, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public LinearLayout getRoot_2() {
        return this.rootView;
    }

    private MArticlesTopBarContentBinding(LinearLayout rootView, LinearLayout mArticlesTopBarContainer, ImageButton mArticlesTopScrollBarBackButton, Button mArticlesTopScrollBarCloseButton, ImageButton mArticlesTopScrollBarShareArticleButton, TextView mArticlesTopScrollBarTitle) {
        this.rootView = rootView;
        this.mArticlesTopBarContainer = mArticlesTopBarContainer;
        this.mArticlesTopScrollBarBackButton = mArticlesTopScrollBarBackButton;
        this.mArticlesTopScrollBarCloseButton = mArticlesTopScrollBarCloseButton;
        this.mArticlesTopScrollBarShareArticleButton = mArticlesTopScrollBarShareArticleButton;
        this.mArticlesTopScrollBarTitle = mArticlesTopScrollBarTitle;
    }

    public static MArticlesTopBarContentBinding bind(View rootView) {
        // The cast comes before any lookup, so a root of another type fails with
        // ClassCastException even when all children exist.
        LinearLayout linearLayout = (LinearLayout) rootView;
        // id is reset before each lookup, so the exception reports the view that was missing. For
        // example, it names the close button when only the back button was found.
        int id = R.id.m_articles_top_scroll_bar_back_button;
        ImageButton imageButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
        if (imageButton != null) {
            id = R.id.m_articles_top_scroll_bar_close_button;
            Button button = (Button) ViewBindings.findChildViewById(rootView, id);
            if (button != null) {
                id = R.id.m_articles_top_scroll_bar_share_article_button;
                ImageButton imageButton2 = (ImageButton) ViewBindings.findChildViewById(rootView, id);
                if (imageButton2 != null) {
                    id = R.id.m_articles_top_scroll_bar_title;
                    TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (textView != null) {
                        // linearLayout is passed twice, once as the root and once as the container
                        // field.
                        return new MArticlesTopBarContentBinding(linearLayout, linearLayout, imageButton, button, imageButton2, textView);
                    }
                }
            }
        }
        // The throw is reached only when some lookup returned null. getResourceName turns the
        // numeric id into its full resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
