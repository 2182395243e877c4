/*
 * Supplies a default tab group id for use when no group id is given.
 */
package fi.selbenix.maggio.library.model;

public final class CurrentTabListHolderKt {
  public static final String DEFAULT_RICHIE_LIBRARY_GROUP_ID = "_richie_library_";

  /**
   * Returns the default constant only when groupId is null. Any other value passes through
   * unchanged.
   */
  public static final String groupIdOrDefault(String groupId) {
    return groupId == null ? DEFAULT_RICHIE_LIBRARY_GROUP_ID : groupId;
  }
}
