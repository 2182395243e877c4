// Compile-only stand-in for the maker's optional module that this repository does not hold: only the signatures
// that the app calls. It is left out of the classpath the app and its tests run with (see pom.xml), so that
// fi.selbenix.maggio.library.Dependencies finds the module absent, as in an app built without it.

package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

public abstract class BooklibraryuiMiniplayerBinding implements ViewBinding {
    public static BooklibraryuiMiniplayerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        throw new UnsupportedOperationException();
    }
}
