package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap

fun mimeType(url: String, mimeTypeMap: MimeTypeMap): String {
    val extension = MimeTypeMap.getFileExtensionFromUrl(url)?.lowercase()
        ?: return "application/octet-stream"
    // The platform mapping wins; fall back for types it may not know.
    return mimeTypeMap.getMimeTypeFromExtension(extension) ?: when (extension) {
        "js" -> "application/javascript"
        "ttf", "otf" -> "application/font-sfnt"
        else -> "application/octet-stream"
    }
}
