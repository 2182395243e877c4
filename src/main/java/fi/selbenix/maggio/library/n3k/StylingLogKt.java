/*
 * Merges a list of maps into one map that keeps insertion order.
 */
package fi.selbenix.maggio.library.n3k;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StylingLogKt {
  /**
   * Maps are copied in list order, so for a shared key the later value wins: [{a=1},{a=2,b=3}]
   * gives {a=2, b=3}.
   */
  static final Map<String, Object> flatten(List<? extends Map<String, ? extends Object>> items) {
    Map map = new LinkedHashMap();
    for (Map<String, ? extends Object> item : items) {
      map.putAll(item);
    }
    return map;
  }
}
