/*
 * Holds the name constant for the local news editor's JavaScript interface.
 */
package fi.selbenix.maggio.library.localnews;

public final class LocalNewsEditorJavascriptInterfaceKt {
  public static final String LOCAL_NEWS_EDITOR_JS_INTERFACE_NAME = "RichieAndroidPaywallJSI";
}
