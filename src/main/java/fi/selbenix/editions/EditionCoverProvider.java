package fi.selbenix.editions;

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
public interface EditionCoverProvider extends EditionCoverBitmapProvider, EditionCoverBytesProvider {
}
