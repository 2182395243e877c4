package fi.selbenix.editions.internal.entitlements;

import fi.selbenix.rxjava.Single;

public interface EditionsDownloadInfoProvider {
    Single<DownloadInfo> downloadInfo(
        String uriPath,
        boolean authenticated
    )
    ;
}
