/*
 * Holds one process-wide switch, kept in a single enum instance, that records whether certificate
 * pinning is turned off; it starts false.
 */
package fi.selbenix.common.urldownload;

enum UrlDownloadQueueSettings
{
    INSTANCE;

    private boolean mCertificatePinningDisabled;

    public boolean isCertificatePinningDisabled()
    {
        return mCertificatePinningDisabled;
    }

    public void setCertificatePinningDisabled(final boolean certificatePinningDisabled)
    {
        mCertificatePinningDisabled = certificatePinningDisabled;
    }

}
