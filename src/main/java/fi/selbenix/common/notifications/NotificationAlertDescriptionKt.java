/*
 * Declares private key names for a notification alert's title and body.
 */
package fi.selbenix.common.notifications;

public final class NotificationAlertDescriptionKt {

  private static final String KEY_TITLE = "title";
  private static final String KEY_BODY = "body";

}
