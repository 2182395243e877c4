/*
 * Callback for when an issue's common bitmap manager info has loaded, plus a loaded-status query.
 */
package fi.selbenix.maggio.reader.loading;

import fi.selbenix.maggio.reader.model.Issue;

public interface CommonBitmapManagerInfoLoadListener {
    void loadedCommonBitmapManagerInfoForIssue(Issue issue);
    boolean isCommonBitmapManagerLoaded();
}
