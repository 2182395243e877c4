/*
 * Callback that receives a map of named analytics context values.
 */
package fi.selbenix.common.interfaces;

import java.util.Map;

public interface AnalyticsContextUpdater {
    void update(final Map<String, ? extends Object> values);
}
