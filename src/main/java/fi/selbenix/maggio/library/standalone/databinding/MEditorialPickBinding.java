/*
 * Binds the editorial pick layout, a LinearLayout with an image and a name label, to typed fields.
 * Either inflate overload routes through bind. bind finds the two children by ID and either
 * returns the holder or throws, naming the missing child.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MEditorialPickBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final ImageView mImage;
    @NonNull
    public final TextView mName;

    @NonNull
    public static MEditorialPickBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return MEditorialPickBinding.inflate(layoutInflater, null, false);
    }

    @NonNull
    public View getRoot() {
        return this.getRoot_2();
    }

    @NonNull
    public static MEditorialPickBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // The parent only supplies layout params here; the view is attached separately below, and
        // only when attachToParent is true.
        View view = layoutInflater.inflate(R.layout.m_editorial_pick, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(view);
        }
        return MEditorialPickBinding.bind(view);
    }

    @NonNull
    public LinearLayout getRoot_2() {
        return this.rootView;
    }

    private MEditorialPickBinding(@NonNull LinearLayout rootView, @NonNull ImageView mImage, @NonNull TextView mName) {
        this.rootView = rootView;
        this.mImage = mImage;
        this.mName = mName;
    }

    @NonNull
    public static MEditorialPickBinding bind(@NonNull View view) {
        TextView textView;
        int id = R.id.m_image;
        ImageView imageView = ViewBindings.findChildViewById(view, id);
        // If m_image is missing, the name lookup is skipped and the message reports m_image. If
        // only m_name is missing, id has already moved on to m_name and that is what gets
        // reported.
        if (imageView != null && (textView = ViewBindings.findChildViewById(view, id = R.id.m_name)) != null) {
            return new MEditorialPickBinding((LinearLayout)view, imageView, textView);
        }
        // Reached whenever either lookup returned null; the message carries the resolved resource
        // name of id.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
