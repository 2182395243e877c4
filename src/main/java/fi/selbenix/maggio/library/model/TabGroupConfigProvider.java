/*
 * Resolves the tab group configuration for a given group id.
 */
package fi.selbenix.maggio.library.model;

public interface TabGroupConfigProvider {
  TabGroupConfig getGroupConfig(String groupId);
}
