/*
 * Holds a private key string for the local news feed id list.
 */
package fi.selbenix.maggio.library.localnews;

public final class LocalNewsFeedIdListManagerKt {
  private static final String IDS_KEY = "richie.local_feed_id_list";
}
