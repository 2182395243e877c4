package fi.selbenix.maggio.library.util

import java.io.File

fun File.toFileUrl(): String {
    return "${toURI().scheme}://${toURI().path}"
}
