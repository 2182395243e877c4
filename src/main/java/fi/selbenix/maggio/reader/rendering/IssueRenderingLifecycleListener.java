/*
 * Callbacks marking where rendering begins and ends for an issue id.
 */
package fi.selbenix.maggio.reader.rendering;

public interface IssueRenderingLifecycleListener {
    void issueRenderingContextDidBeginForIssue(String issueId);

    void issueRenderingContextDidEndForIssue(String issueId);
}
