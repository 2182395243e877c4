/*
 * Joins download creation and download queueing into one networking contract.
 */
package fi.selbenix.common.interfaces;

public interface AppdataNetworking extends UrlDownloadFactory, IUrlDownloadQueue {
}
