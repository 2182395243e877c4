package fi.selbenix.ads;

/**
 * Marker interface for link layers.
 */

public interface NativeLinkLayer {
}
