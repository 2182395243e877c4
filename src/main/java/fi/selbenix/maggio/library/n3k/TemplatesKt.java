/*
 * Turns named templates into macros and provides a lazily built namespace of text alignment names.
 * makeMacrosDict walks each template map in list order and converts every entry with makeMacro.
 * makeMacro picks ExpressionMacro for expression bodies and TextStyleMacro for text style bodies,
 * and passes the template's parameters to either.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.common.appconfig.n3k.Template;
import fi.selbenix.common.appconfig.n3k.TemplateBody;
import fi.selbenix.common.appconfig.n3k.TextAlignment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public final class TemplatesKt {
  private static final Macro makeMacro(Template template) {
    TemplateBody body = template.getBody();
    if (body instanceof TemplateBody.Expression) {
      return new ExpressionMacro(((TemplateBody.Expression) body).getExpr(), template.getParameters());
    } else if (body instanceof TemplateBody.TextStyle) {
      return new TextStyleMacro(((TemplateBody.TextStyle) body).getTextStyleTemplate(), template.getParameters());
    } else {
      throw new NoWhenBranchMatchedException();
    }
  }

  /**
   * Built on first access, this maps "left", "right", "center" and "justified" to their
   * TextAlignment values.
   */
  static final Lazy<MapNamespace> textAlignmentsNamespace = LazyKt.lazy((Function0<MapNamespace>) () -> new MapNamespace(MapsKt.mapOf(
      new Pair<String, TextAlignment>("left", TextAlignment.LEFT),
      new Pair<String, TextAlignment>("right", TextAlignment.RIGHT),
      new Pair<String, TextAlignment>("center", TextAlignment.CENTER),
      new Pair<String, TextAlignment>("justified", TextAlignment.JUSTIFIED))));

  /**
   * A name repeated in a later map replaces the earlier macro but keeps the position of its first
   * insertion. Every template is converted up front, so a body of any other type makes the whole
   * call throw.
   */
  static final Map<String, Object> makeMacrosDict(List<? extends Map<String, Template>> maps) {
    Map map = new LinkedHashMap();
    for (Map<String, Template> templates : maps) {
      for (Map.Entry<String, Template> entry : templates.entrySet()) {
        String key = entry.getKey();
        Macro macro = makeMacro(entry.getValue());
        map.put(key, macro);
      }
    }
    return map;
  }
}
