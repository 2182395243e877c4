/*
 * Receives analytics events one at a time through write.
 */
package fi.selbenix.common.analytics;

public interface EventWriter {

    void write(Event event);
}
