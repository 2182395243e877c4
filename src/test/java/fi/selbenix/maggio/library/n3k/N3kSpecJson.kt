/*
 * Builds layout specification JSON as plain text for tests. num and str make literal atoms, ref
 * and call make references, and op joins two expressions; rectangle, flowForEach, styling and
 * layout wrap such fragments, and spec gathers them into a whole document. Fragments nest because
 * one function's result is passed as another's argument. Values are inserted as they stand, so
 * callers must pass text that needs no JSON escaping.
 */
package fi.selbenix.maggio.library.n3k

/** Builds the JSON of N3K layout specifications (the news3000 asset) for the tests. */
object N3kSpecJson {
    fun num(value: Number) = """{"atom": {"number": $value}}"""

    fun str(value: String) = """{"atom": {"string": "$value"}}"""

    /** A reference such as `self.article.title`; a trailing `?` makes a step optional. */
    fun ref(path: String): String {
        val names = path.split(".")
        // Steps after the first fold from the right, so each one wraps the next.
        // ref("self.article.title") gives the name "self" with specifier {"name": ["article",
        // false, {"name": ["title", false]}]}, and a step "b?" gives ["b", true].
        val specifier = names.drop(1).foldRight(null as String?) { name, next ->
            val optional = name.endsWith("?")
            """{"name": ["${name.removeSuffix("?")}", $optional${next?.let { ", $it" } ?: ""}]}"""
        }
        // With a single name, as in ref("true"), specifier stays null and the "specifier" key is
        // left out.
        return """{"atom": {"ref": {"name": "${names[0]}"${specifier?.let { ", \"specifier\": $it" } ?: ""}}}}"""
    }

    /** A call such as `if(a, b, c)`. */
    fun call(name: String, vararg parameters: String) =
        """{"atom": {"ref": {"name": "$name", "specifier": {"call": [[${parameters.joinToString()}], false]}}}}"""

    fun op(operator: String, left: String, right: String) =
        """{"operation": {"operator": "$operator", "operands": [$left, $right]}}"""

    fun rectangle(height: String, id: String, extra: String = "") =
        """{"rectangle": {"id": "$id", "height": $height, "backgroundColor": ${ref("redColor")}$extra}}"""

    /** A `foreach` over the list [source] whose [children] are laid out for each item, flowing horizontally in [width]. */
    fun flowForEach(source: String, width: String, vararg children: String) =
        """{"foreach": {"source": $source, "width": $width, "childLayout": {"fh": {}}, "content": {"content": [${children.joinToString()}]}}}"""

    /**
     * As in rectangle, extra is appended raw after the last member, so it must start with a comma;
     * because it follows the vararg, it can only be passed by name.
     */
    fun styling(columnSpan: String, vararg children: String, extra: String = "") =
        """{"columnSpan": $columnSpan, "bindings": [], "squeezeOrder": [], "content": {"content": [${children.joinToString()}]}$extra}"""

    fun layout(conditional: String, content: String) = """{"conditional": $conditional, "content": $content}"""

    /**
     * The defaults give columns 150 wide, 10 apart and 10 at the sides, and one screen layout that
     * applies while self.view.width > 0. The text "textStyles": {} is written exactly so, because
     * callers find and replace it.
     */
    fun spec(
        articleLayouts: List<String>,
        columns: String = """{"width": ${num(150)}, "separator": ${num(10)}, "sides": ${num(10)}}""",
        bindings: String = "[]",
        templates: String = "[]",
    ) = """
        {"enable": true,
         "articleLayouts": [${articleLayouts.joinToString()}],
         "fragmentLayouts": [], "titleLayouts": [], "bannerLayouts": [], "colors": [], "fonts": [],
         "textStyles": {}, "conditionalDateFormats": {},
         "screenLayouts": [{"conditional": ${op(">", ref("self.view.width"), num(0))}, "content": {"columns": $columns}}],
         "bindings": $bindings,
         "layoutModifiers": {"forceUniformHeight": []},
         "templates": $templates}
    """.trimIndent()
}
