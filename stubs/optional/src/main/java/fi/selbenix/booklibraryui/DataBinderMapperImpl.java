// Compile-only stand-in for the maker's optional module that this repository does not hold: only the signatures
// that the app calls. It is left out of the classpath the app and its tests run with (see pom.xml), so that
// fi.selbenix.maggio.library.Dependencies finds the module absent, as in an app built without it.

package fi.selbenix.booklibraryui;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLayoutId(String tag) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String convertBrIdToString(int localId) {
        throw new UnsupportedOperationException();
    }
}
