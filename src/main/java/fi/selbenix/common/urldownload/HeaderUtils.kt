package fi.selbenix.common.urldownload

import java.text.Normalizer

object HeaderUtils {

    /**
     * Makes [value] usable in an HTTP header: accents are dropped from letters and any other character outside
     * printable ASCII becomes '?'.
     */
    @JvmStatic
    fun lossyConvertToAscii(value: String): String {
        val decomposed = Normalizer.normalize(value, Normalizer.Form.NFD)
        val builder = StringBuilder(decomposed.length)
        for (char in decomposed) {
            when {
                Character.getType(char) == Character.NON_SPACING_MARK.toInt() -> Unit
                char in ' '..'~' -> builder.append(char)
                else -> builder.append('?')
            }
        }
        return builder.toString()
    }

    /**
     * Flattens response headers to one value per field, joining repeated fields with ", " (RFC 9110 5.3).
     */
    @JvmStatic
    fun getFlattenedHeaderFields(headers: Map<String, List<String>>): Map<String, String> =
        headers.mapValues { (_, values) -> values.joinToString(", ") }
}
