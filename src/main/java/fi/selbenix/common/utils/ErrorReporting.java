/*
 * Contract for sending error reports built from a message or a throwable, optionally with one
 * key-value pair of context, and for recording breadcrumbs.
 */
package fi.selbenix.common.utils;

public interface ErrorReporting
{
    void sendErrorReport(String message);
    void sendErrorReport(String message, String contextKey, Object contextValue);
    void sendErrorReport(Throwable err);
    void sendErrorReport(Throwable err, String contextKey, Object contextValue);
    void addBreadcrumb(String message);
}
