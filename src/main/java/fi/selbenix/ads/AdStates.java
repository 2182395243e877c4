package fi.selbenix.ads;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class AdStates {

    public interface StartCompletionHandler {
        void loadingCompleted();
    }

    /** Operations for mapping the library to the disk. */
    private final AdDiskMapper mAdDiskMapper;

    /** Ads are classified into containers, containing ad identifiers. */
    private Map< String, Map<String, Ad> > mContainers;

    /** States are classified by ids. */
    private Map<String, Ad.State> mStates;

    /** Initializes a new state manager. */
    public AdStates() {
        mAdDiskMapper = new AdDiskMapper();
        mContainers = new HashMap< String, Map<String, Ad> >();
        mStates = new HashMap<String, Ad.State>();
    }

    /**
     *  Adds a new ad corresponding to an ad id. If an id already exists,
     *  it is overwritten.
     *
     *  @param  ad   The ad to add.
     */
    public void add(Ad ad) {
        Assertions.assertMainThread();

        Map<String, Ad> container = mContainers.get( ad.getContainerDir().getPath() );

        if (container != null) {
            container.put(ad.getIdentifier(), ad);
        }
        else {
            container = new HashMap<String, Ad>();
            container.put(ad.getIdentifier(), ad);
            mContainers.put(ad.getContainerDir().getPath(), container);
        }
    }

    /**
     *  Returns the Ad corresponding to the ad id, or null.
     *
     *  @param  identifier  The ad identifier.
     *  @param  containerDir          The container directory.
     *  @return Ad object, or null.
     */
    public Ad getAd(String identifier, File containerDir) {
        Assertions.assertMainThread();
        Map<String, Ad> container = mContainers.get( containerDir.getPath() );
        Ad ad;

        if (container != null) {
            ad = container.get(identifier);

            if (ad != null)
                return ad;
        }

        Log.debug("Ad not found with id '" + identifier + "' in container: " + containerDir.getPath());
        return null;
    }

    /**
     *  Gets all keys from the container map.
     *
     *  @param  containerDir          The container directory.
     *  @return List of identifier strings.
     */
    public List<String> getAdIdentifiers(File containerDir) {
        Assertions.assertMainThread();
        List<String> keys = new ArrayList<String>();

        Map<String, Ad> container = mContainers.get( containerDir.getPath() );
        if (container != null) {
            for (String key : container.keySet()) {
                keys.add(key);
            }
        }

        return keys;
    }

    /**
     *  Returns an already existing ad that is identical with the given ad
     *  except in id or container, or null.
     *
     *  @param  remoteURL           The remote URL to match with some ad.
     *  @param  identifier          An ad id for which to ignore matches.
     *  @param  containerDir        A container for which to ignore matches.
     *  @return An ad, or null.
     */
    public Ad getExistingAdWithUrlIgnoringDetails(URL remoteURL, String identifier, File containerDir) {
        Assertions.assertMainThread();

        boolean adFound = false;
        Ad possibleExistingAd = null;

        // Iterate over a copy of the container map.
        Map<String, Map<String, Ad> > containers = new HashMap < String, Map <String, Ad> >(mContainers);

        for (String containerKey : containers.keySet()) {
            Map<String, Ad> container = containers.get(containerKey);

            for (String adId: container.keySet()) {
                Ad ad = container.get(adId);
                Ad.State adState = mStates.get(adId);

                if (ad.getRemoteURL().equals(remoteURL) && Ad.isOrWillBeAvailableOnDisk(adState)) {
                    if (ad.getIdentifier().equals(identifier) && ad.getContainerDir().equals(containerDir)) {
                        // Match, but this is the same ad, ignore.
                        continue;
                    }

                    possibleExistingAd = ad;
                    adFound = true;
                    break;
                }
            }

            if (adFound) {
                break;
            }
        }

        return possibleExistingAd;
    }

    /** Returns the state of the ad, or null if does not exist. */
    public Ad.State getState(String identifier, File containerDir) {
        Assertions.assertMainThread();
        Map<String, Ad> container = mContainers.get( containerDir.getPath() );

        if (container != null) {
            Ad ad = container.get(identifier);
            if (ad != null) {
                return mStates.get(identifier);
            }
        }

        Log.debug("Ad not found with id '" + identifier + "' in container: " + containerDir.getPath());
        return null;
    }

    /**
     *  Removes an ad. If the ad is known in memory, it is marked as deleted.
     *  The ad is also removed from the disk mapping so that it stays
     *  deleted through object reloads.
     *
     *  @param      identifier  An ad id.
     *  @param      containerDir          A container directory.
     */
    public void removeAd(String identifier, File containerDir) {
        Assertions.assertMainThread();
        Ad adToRemove = getAd(identifier, containerDir);

        if (adToRemove != null) {
            mStates.put(identifier, Ad.State.DELETED);
        }
        mAdDiskMapper.remove(identifier, containerDir);
    }

    /**
     *  Removes the entire container from memory and its disk reference.
     *
     *  @param  containerDir File.
     */
    public void removeContainer(File containerDir) {
        Assertions.assertMainThread();
        mContainers.remove( containerDir.getPath() );
        mAdDiskMapper.remove(containerDir);
    }

    /**
     *  Sets the ad state. Ignored if the ad did not exist.
     *  When switching to the EXISTS state, the ad is also added
     *  to the disk mapping.
     *
     *  @param  state       An ad state, not null.
     *  @param  identifier  An ad id.
     *  @param  containerDir          A container dir.
     */
    public void setState(Ad.State state, String identifier, File containerDir) {
        Assertions.assertMainThread();
        Map<String, Ad> container = mContainers.get( containerDir.getPath() );

        if (container != null) {
            Ad ad = container.get(identifier);

            if (ad != null) {
                mStates.put(identifier, state);

                if (state == Ad.State.EXISTS) {
                    mAdDiskMapper.add(ad);
                }
            }
        }
    }

    /**
     *  Loads container data from the disk.
     *
     *  @param  handler     A callback.
     */
    public void startManager(File advaultDir, StartCompletionHandler handler) {
        AdStateLoader adStateLoader = new AdStateLoader(mAdDiskMapper);
        adStateLoader.loadState(advaultDir, (containers, states) -> {
            mContainers = containers;
            mStates = states;
            handler.loadingCompleted();
        });
    }

    /**
     *  Checks that all known containers and all existing ads are still on
     *  disk, and removes those that are not.
     */
    public void verifyAllAds() {
        Assertions.assertMainThread();

        List<File> containersToDelete = new ArrayList<File>();
        List<Ad> adsToDelete = new ArrayList<Ad>();
        Set<String> keySet = mContainers.keySet();

        for (String containerDirString : keySet) {
            File containerDir = new File(containerDirString);

            if (containerDir.exists() == false) {
                Log.debug("Marking container for deletion: " + containerDirString);
                containersToDelete.add(containerDir);
                continue;
            }

            Map<String, Ad> container = mContainers.get(containerDirString);

            for (String adKey : container.keySet()) {
                Ad ad = container.get(adKey);

                if (mStates.get(adKey) != Ad.State.EXISTS) {
                    // Ignore.
                }
                else if (ad.getDir().exists() == false || ad.getLocalIndex().exists() == false) {
                    Log.debug("Marking ad for deletion: " + ad);
                    adsToDelete.add(ad);
                }
            }
        }

        if (containersToDelete.size() > 0) {
            Log.debug("Deleting containers.");

            for (File containerDir : containersToDelete) {
                removeContainer(containerDir);
            }
        }

        if (adsToDelete.size() > 0) {
            Log.debug("Deleting ads.");

            for (Ad ad : adsToDelete) {
                removeAd(ad.getIdentifier(), ad.getContainerDir());
            }
        }
    }

}
