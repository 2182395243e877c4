/*
 * Creates URLDownload objects that save either to a given file or to memory.
 */
package fi.selbenix.common.interfaces;

import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;

public interface UrlDownloadFactory {
    URLDownload downloadToFile(URL url, File file);

    URLDownload downloadToMemory(URL url);
}
