/*
 * Wraps the books fragment layout, whose binding holds only its LinearLayout root and no child
 * views. inflate produces the view and bind wraps it, with no ID lookups that could fail.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

public final class MFragmentBooksBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public static MFragmentBooksBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return MFragmentBooksBinding.inflate(layoutInflater, null, false);
    }

    /**
     * Unlike the other bindings here, getRoot returns the LinearLayout type directly rather than a
     * plain View.
     */
    @NonNull
    public LinearLayout getRoot() {
        return this.getRoot_2();
    }

    @NonNull
    public static MFragmentBooksBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // Inflates against the parent for layout params and attaches only on request, which needs
        // a non-null parent.
        View view = layoutInflater.inflate(R.layout.m_fragment_books, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(view);
        }
        return MFragmentBooksBinding.bind(view);
    }

    @NonNull
    public LinearLayout getRoot_2() {
        return this.rootView;
    }

    private MFragmentBooksBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @NonNull
    public static MFragmentBooksBinding bind(@NonNull View view) {
        // Despite the NonNull annotation, a null view is checked at run time and rejected with a
        // NullPointerException whose message is "rootView". A non-null view of another type fails
        // the cast instead.
        if (view != null) {
            return new MFragmentBooksBinding((LinearLayout)view);
        }
        throw new NullPointerException("rootView");
    }
}
