package fi.selbenix.ads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 *  Loads the ad containers and ad states from disk in a background thread.
 */
class AdStateLoader {

    public interface LoadCompletionHandler {
        void loadingCompleted(Map<String, Map<String, Ad>> containers, Map<String, Ad.State> states);
    }

    /** Disk structure management. */
    private final AdDiskMapper mAdDiskMapper;

    /** Tasks are run in another thread. */
    private final Handler mBackgroundThreadHandler;

    /**
     *  Initializes a loader.
     *
     *  @param  adDiskMapper    Disk mapper used to read and update the ad mappings.
     */
    public AdStateLoader(AdDiskMapper adDiskMapper) {
        final HandlerThread handlerThread = new HandlerThread("fi.selbenix.ads.AdStates");
        handlerThread.start();
        mBackgroundThreadHandler = new Handler( handlerThread.getLooper() );
        mAdDiskMapper = adDiskMapper;
    }

    /**
     *  Creates collection of all ads encoded in the given property files.
     *
     *  @param  containerProperties   For each container (key) there is a map of
     *                                id-URL mappings.
     *  @return Classified map of loaded ad packages.
     */
    private Map< String, Map<String, Ad> > createAds(Map<String, Properties> containerProperties) {
        Assertions.assertNotMainThread();

        Map<String, Map<String, Ad>> containers = new HashMap< String, Map<String, Ad> >();

        for (String containerDir : containerProperties.keySet()) {
            Properties containerProperty = containerProperties.get(containerDir);
            Map<String, Ad> ads = new HashMap<String, Ad>();

            Enumeration<?> adIds = containerProperty.propertyNames();
            while (adIds.hasMoreElements()) {
                String adId = (String) adIds.nextElement();
                String urlString = containerProperty.getProperty(adId);

                Ad ad;
                try {
                    ad = new Ad(adId, new URL(urlString), new File(containerDir));
                } catch (MalformedURLException e) {
                    Log.error(e);
                    continue;
                }

                ads.put(adId, ad);
            }

            containers.put(containerDir, ads);
        }

        return containers;
    }

    /**
     *  Verifies the consistency of ads between those loaded into
     *  memory, and those recorded on disk, by looking up whether
     *  each ad corresponding to an id exists on disk.
     *
     *  @param  containerProperties   For each container (key) there is a map of
     *                                id-URL mappings.
     *  @param  completionHandler Callback.
     */
    private void verifyAds(Map<String, Properties> containerProperties, LoadCompletionHandler completionHandler) {
        Assertions.assertNotMainThread();
        Map<String, Map<String, Ad>> containers = createAds(containerProperties);
        Map<String, Ad.State> states = new HashMap<String, Ad.State>();

        for (String containerDir : containers.keySet()) {
            Map<String, Ad> container = containers.get(containerDir);

            for (String adId : container.keySet()) {
                Ad ad = container.get(adId);

                File adDir = new File( ad.getContainerDir(), ad.getIdentifier() );
                if (adDir.exists()) {
                    states.put(ad.getIdentifier(), Ad.State.EXISTS);
                }
                else {
                    states.put(ad.getIdentifier(), Ad.State.DELETED);
                    mAdDiskMapper.remove( ad.getIdentifier(), ad.getContainerDir() );
                }

                if (ad.getContainerDir().exists() == false) {
                    mAdDiskMapper.remove(ad.getContainerDir());
                }
            }
        }

        completionHandler.loadingCompleted(containers, states);
    }

    public void loadState(final File advaultDir, final LoadCompletionHandler completionHandler) {
        Assertions.assertMainThread();
        mBackgroundThreadHandler.post(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            verifyAds( mAdDiskMapper.loadContainers(advaultDir), completionHandler );
        });
    }
}
