/*
 * Keeps a slot ad selector, which picks ad JSON per slot, in step with stored files, downloads and
 * ad loading. The constructor starts with a placeholder selector. It then loads the saved selector
 * JSON and its etag, builds a selector from that JSON, restores saved state and processes the
 * selector's ad list. After that it asks the downloader for a fresh selector. Each downloaded
 * selector is saved and swapped in, and its state and ad list are processed again. A persistent
 * listener tracks ads loading into this manager's container, and callers ask for flights per slot
 * and report whether they displayed.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.ReadWriteKeyValueStore;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class SlotAdManager implements SlotAdSelectorDownloaderListener
{
    public interface Listener
    {
        void onAdSelectorInjected();
        void onAllAdsComplete();
    }

    /*   ------ [ Variables ] ------ */


    private final AdManagerInternal mAdManagerInternal;
    private final AdLoading mAdLoading;
    private final File mSlotAdContainer;
    private final ReadWriteKeyValueStore mGlobalParameters;
    private final Listener mListener;
                
    /**
     * Identifiers of ads queued for loading into this container that have not yet reported loaded
     * or failed.
     */
    private final Set<String>       mDownloadingSlotAds = new HashSet<>();
    /**
     * Set when the first ad is queued and cleared only when the pending set becomes empty again.
     */
    private       boolean           mIsDownloadingAds;
    /**
     * Starts as a placeholder and is replaced when a selector is parsed from stored or downloaded
     * JSON.
     */
    private       ISlotAdSelector   mSlotAdSelector;
    private final SlotAdFiles        mSlotAdFiles;
    private final ISlotAdSelectorDownloader mAdSelectorDownloader;


    /*   ------ [ Methods ] ------ */


    public SlotAdManager(
        SlotAdFiles slotAdFiles,
        ISlotAdSelectorDownloader slotAdSelectorDownloader,
        File slotAdContainer,
        AdManagerInternal adManagerInternal,
        AdLoading adLoading,
        AdManagerListening adManagerListening,
        ReadWriteKeyValueStore globalParameters,
        Listener listener
    )
    {
        mAdManagerInternal = adManagerInternal;
        mAdLoading = adLoading;
        mSlotAdContainer = slotAdContainer;
        mGlobalParameters = globalParameters;
        mListener = listener;
        mSlotAdFiles = slotAdFiles;

        mSlotAdSelector = new PreInitSlotAdSelector();
        mAdSelectorDownloader = slotAdSelectorDownloader;
        // Registered before loadAdSelector runs, so a download started by refresh reports back to
        // this instance.
        mAdSelectorDownloader.setListener( this );
        addPersistentListener( mSlotAdContainer, adManagerListening );
        loadAdSelector();
    }

    private void addPersistentListener(File slotAdContainer, AdManagerListening adManagerListening) {
        adManagerListening.addPersistentListener( new AdManager.PersistentListener()
        {
            public void onLoadFailed( String identifer, File container )
            {
                // Events for other containers are ignored, so only ads this manager queued affect
                // its pending set.
                if ( slotAdContainer.equals( container ) )
                {
                    updateDownloadingSlotAds( identifer );
                }
            }

            public void onLoaded( String identifer, File container )
            {
                if ( slotAdContainer.equals( container ) )
                {
                    // The ad becomes selectable as soon as it has loaded, before it leaves the
                    // pending set.
                    mSlotAdSelector.enableAd( identifer );
                    updateDownloadingSlotAds( identifer );
                }
            }
        } );
    }

    public boolean isDownloadingAds()
    {
        return mIsDownloadingAds;
    }

    private SlotAdFlight createSlotAdFlight(Ad ad, String slotId )
    {
        return ( ( ad == null ) || ( slotId == null ) )
            ? null
            : new SlotAdFlight( ad, slotId );
    }

    private void loadAdSelector()
    {
        mSlotAdFiles.loadAdSelector((adSelectorJson, etag) -> {
            if ( adSelectorJson != null )
            {
                try
                {
                    // If parsing throws, the error is logged and the placeholder selector stays in
                    // use; state is still loaded into it below.
                    mSlotAdSelector = new SlotAdSelector( adSelectorJson, mGlobalParameters );
                } catch ( Exception e )
                {
                    Log.error( e );
                }

                // Refresh runs only after the saved state and ad list have been applied, so a
                // downloaded selector replaces an already restored one.
                loadState( this::refresh );
                mAdSelectorDownloader.setEtag( etag );
            }
            else
            {
                // With no stored selector, nothing is restored and a download is requested
                // straight away.
                refresh();
            }
        });
    }

    private void loadState( Runnable callback )
    {
        mSlotAdFiles.loadState( selectorState -> {
            if ( selectorState != null )
            {
                // Without saved state, the selector keeps whatever state it was built with.
                mSlotAdSelector.setState( selectorState );
            }

            List<SlotAdInfo> adList = mSlotAdSelector.getAdList();
            if ( adList != null )
            {
                processAdList( adList );
            }

            // Null on the download path, so handling a downloaded selector does not request yet
            // another download.
            if ( callback != null )
            {
                callback.run();
            }
        } );
    }

    private SlotAdFlight processAdJson( String adJson, String slotId )
    {
        SlotAdJsonProcessor.AdProcessingResult result = SlotAdJsonProcessor.processAd( adJson, mAdLoading, mSlotAdContainer );

        // Processing an ad can produce new selector state, which is persisted right away.
        if ( result.state != null )
        {
            mSlotAdFiles.saveState( result.state );
        }

        return result.ad != null ? createSlotAdFlight( result.ad, slotId ) : null;
    }

    private void processAdList( List<SlotAdInfo> adList )
    {
        SlotAdJsonProcessor.processAdList( adList, mAdManagerInternal, mAdLoading, mSlotAdContainer, new SlotAdJsonProcessor.ProcessAdListCallback()
        {
            @Override
            public void onDownloadAd( String adIdentifier )
            {
                // Adding the same identifier twice leaves a single entry, so one load event clears
                // it.
                mDownloadingSlotAds.add( adIdentifier );
                mIsDownloadingAds = true;
            }

            @Override
            public void onEnableAd( String adIdentifier )
            {
                mSlotAdSelector.enableAd( adIdentifier );
            }
        } );

        // Fires after every processed ad list, at startup and after each downloaded selector, even
        // when nothing was queued.
        mListener.onAdSelectorInjected();
    }

    private void saveState()
    {
        String state = mSlotAdSelector.getState();

        if ( state != null )
        {
            mSlotAdFiles.saveState( state );
        }
    }

    private void updateDownloadingSlotAds(String identifier) {
        // Unknown identifiers are ignored. For example, with A and B queued, loading A leaves size
        // 1, and a failed B then empties the set and fires onAllAdsComplete once; failures count
        // as done.
        if ( mDownloadingSlotAds.contains( identifier ) )
        {
            mDownloadingSlotAds.remove( identifier );

            if ( mDownloadingSlotAds.size() == 0 )
            {
                mIsDownloadingAds = false;
                mListener.onAllAdsComplete();
            }
        }
    }


    /*   ------ [ Public methods ] ------ */


    public SlotAdFlight nextFlightForSlot( String slotId )
    {
        // A null answer means the selector has nothing for this slot, and no flight is built.
        String adJson = mSlotAdSelector.getAd( slotId );
        return adJson != null ? processAdJson( adJson, slotId ) : null;
    }

    public void onAdDidDisplay( Ad ad, String slotId )
    {
        // Ad must be non-null. The updated selector state is saved, unlike in onAdDidNotDisplay,
        // which only informs the selector.
        mSlotAdSelector.adDidDisplay( ad.getIdentifier(), slotId );
        saveState();
    }

    public void onAdDidNotDisplay( Ad ad, String slotId )
    {
        mSlotAdSelector.adDidNotDisplay( ad.getIdentifier(), slotId );
    }


    /*   ------ [ SlotAdSelectorDownloaderListener ] ------ */


    @Override
    public void onAdSelectorDownloaded( String adSelectorJson, String etag )
    {
        // The JSON and etag are stored before parsing is tried.
        mSlotAdFiles.saveAdSelector( adSelectorJson, etag );

        ISlotAdSelector newSlotAdSelector = null;
        try
        {
            // The new selector is built first, so a parse failure keeps the current selector, and
            // the old one is released only after a successful build.
            newSlotAdSelector = new SlotAdSelector( adSelectorJson, mGlobalParameters );
        } catch ( Exception e )
        {
            Log.error( e );
        }

        if ( newSlotAdSelector != null )
        {
            mSlotAdSelector.release();
            mSlotAdSelector = newSlotAdSelector;
        }

        loadState( null );
    }

    public void refresh()
    {
        mAdSelectorDownloader.download();
    }
}
