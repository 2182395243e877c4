/*
 * Returns at most the first ten characters of the fixed hash string, or an empty string.
 */
package fi.selbenix.common.utils

import fi.selbenix.common.extensions.ifNotNullOrBlank

fun richieSdkGitCommitHash(): String {
    return "8009588c7808d2c8954df4cd181253b64fa11bf0".ifNotNullOrBlank()?.let {
        it.substring(0, if (it.length < 10) it.length else 10)
    } ?: ""
}
