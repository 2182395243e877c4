/*
 * Builds HTTP request strings: a Basic authorization value from the unwrapped Base64 of
 * "username:password", and a query string that joins pairs with "&" and omits "=" for null values.
 * Neither keys nor values are URL-encoded.
 */
package fi.selbenix.common.networking

import android.util.Base64

import fi.selbenix.common.extensions.QueryKeyValuePair

object NetworkUtils {
    const val BASIC_AUTH_PREFIX = "Basic "

    fun encodeBasicAuthorization(username: String, password: String) =
            BASIC_AUTH_PREFIX + Base64.encodeToString("$username:$password".toByteArray(), Base64.NO_WRAP)

    fun queryStringFromQueryParams(queryParams: List<QueryKeyValuePair>): String {
        var query = ""

        queryParams.forEach { (key, value) ->
            val connector = if (query.isNotEmpty()) "&" else ""
            query += "$connector$key"
            if (value != null)
                query += "=$value"
        }

        return query
    }
}
