package fi.selbenix.editions;

import android.graphics.Bitmap;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.interfaces.Cancelable;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Fetch an edition's cover image.
 *
 * Instances of these are used to fetch cover images, such as during a fullscreen closing transition
 * where the desired image needs to be known instantly.
 *
 * Note that these can only return the cover image for editions that are downloaded.
 *
 * "Downloaded" covers semantics do not matter much while fetching the image: developers are allowed
 * to make cover images available regardless of whether the corresponding edition can be downloaded
 * or not.
 *
 * Thread safety: thread safe.
 */
public interface EditionCoverBitmapProvider {
    /**
     * Locate an edition and fetch its cover to be displayed.
     *
     * <p>When cover can't be located in local storage, an error is indicated in return value.</p>
     *
     * @param edition the edition to fetch the cover for.
     * @param targetSize the target size of the cover
     * @param callback the handler to run both on success and failure
     * @return a handle to the request which can be used for canceling it.
     */
    Cancelable coverBitmapForEdition(
            Edition edition,
            IntSize targetSize,
            Function2<? super Bitmap, ? super CoverError, Unit> callback
    );
}
