package fi.selbenix.common.coroutines;

import fi.selbenix.common.rx.UrlDownloadRequest;

import kotlin.coroutines.Continuation;

public interface UrlAsyncFactoryInterface {
    Object makeMemory(String url, Continuation continuation);
    Object makeMemory(UrlDownloadRequest request, Continuation continuation);
    Object makeFile(UrlDownloadRequest request, Continuation continuation);
}
