/*
 * Operations to load, query and delete ads, each keyed by an identifier within a container
 * directory, plus deleting a whole container.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.Ad;

import java.io.File;
import java.net.URL;

@SuppressWarnings("unused")
public interface AdLoading
{
    void deleteAd( String identifier, File container );
    void deleteContainer( File container );
    Ad getAd( String identifier, File container );
    boolean hasLoadedAd( String identifier, File container );
    boolean isLoadingAd( String identifier, File container );
    void loadAd( String identifier, URL adURL, long adFileExpectedSize, File container );
}
