/*
 * Defines the disposable contract shared by native ad layers, along with int constants for
 * required orientation and image scale type, each grouped under a source-only marker annotation.
 */
package fi.selbenix.ads;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

interface NativeContentLayer {
    @Retention(RetentionPolicy.SOURCE)
    @interface Orientation
    {
    }

    int BOTH = 0;
    int PORTRAIT = 1;
    int LANDSCAPE = 2;

    @Retention(RetentionPolicy.SOURCE)
    @interface ScaleType
    {
    }

    int ASPECT_FIT = 0;
    int ASPECT_FILL = 1;

    void dispose();
}
