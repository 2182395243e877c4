/*
 * Contract returning, as an RxJava Single, DownloadInfo for a path, optionally authenticated.
 */
package fi.selbenix.editions.internal.entitlements;

import io.reactivex.Single;

public interface EditionsDownloadInfoProvider {
    Single<DownloadInfo> downloadInfo(
        String uriPath,
        boolean authenticated
    )
    ;
}
