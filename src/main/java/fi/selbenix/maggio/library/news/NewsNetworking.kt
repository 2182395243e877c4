package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.InputStream
import java.io.OutputStream

internal fun InputStream.download(stream: OutputStream) = try {
    val buffer = ByteArray(8 * 1024)

    var bytesCopied: Int
    while (read(buffer).also { bytesCopied = it } != -1) {
        stream.write(buffer, 0, bytesCopied)
    }
} finally {
    stream.flush()
    stream.close()
    close()
}

private fun parseArticleArray(array: JSONArray): List<Any?> = buildList {
    for (i in 0 until array.length()) {
        val value = array.get(i)
        add(parseArticleValue(value))
    }
}

internal fun parseArticleFields(fieldsString: String): Map<String, Any> {
    val value = JSONTokener(fieldsString).nextValue()
    return if (value is JSONObject) {
        parseArticleObject(value)
    } else {
        Log.error("Failed to parse article value")
        emptyMap()
    }
}

private fun parseArticleObject(`object`: JSONObject): Map<String, Any> = buildMap {
    for (key in `object`.keys()) {
        val value = `object`.get(key)
        val parsed = parseArticleValue(value)
        if (parsed != null) {
            this[key] = parsed
        }
    }
}

private fun parseArticleValue(value: Any): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> parseArticleObject(value)
    is JSONArray -> parseArticleArray(value)
    else -> value
}
