/*
 * Public contract for a native view whose resources are released through dispose.
 */
package fi.selbenix.ads;

public interface INativeView
{
    void dispose();
}
