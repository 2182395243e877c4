/*
 * Single-method contract for anything that accepts analytics events to record.
 */
package fi.selbenix.ads;

interface IAnalyticsLogger
{
    void addAnalyticsEvent(Event event);
}
