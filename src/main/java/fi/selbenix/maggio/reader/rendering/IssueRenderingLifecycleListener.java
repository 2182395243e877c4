package fi.selbenix.maggio.reader.rendering;

public interface IssueRenderingLifecycleListener {
    void issueRenderingContextDidBeginForIssue(String str);

    void issueRenderingContextDidEndForIssue(String str);
}
