/*
 * Holds one package-private version string constant.
 */
package fi.selbenix.ads;

class RichieConstants {
    static final String SDK_VERSION = "202412004";
}
