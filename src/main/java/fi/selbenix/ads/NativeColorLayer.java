/*
 * A plain view filled with one background colour that acts as a native content layer with nothing
 * to release.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

@SuppressLint("ViewConstructor")
class NativeColorLayer extends View implements NativeContentLayer {
    public NativeColorLayer(Context context, int backgroundColor) {
        super(context);

        setBackgroundColor(backgroundColor);
    }

    @Override
    public void dispose() {

    }
}
