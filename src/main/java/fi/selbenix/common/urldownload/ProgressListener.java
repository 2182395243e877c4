/*
 * Package-private callback that receives the received and expected response lengths as longs.
 */
package fi.selbenix.common.urldownload;

interface ProgressListener {

    void onProgressUpdate(long receivedResponseLength, long expectedContentLength);
}
