/*
 * Asynchronous manifest source that a caller starts with a callback and may later cancel.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.richiefetch.manifest.Manifest;

public interface ManifestProvider
{
    public interface Completion
    {
        /**
         * Delivers the manifest along with a flag saying whether an error occurred.
         */
        public void onComplete(Manifest manifest, boolean error);
    }

    public void start(Completion completion);

    public void cancel();
}
