/*
 * Tests for a key; a key that holds JSON null still counts as present.
 */
@file:JvmName("JsonSerializationKt")

package fi.selbenix.common

import kotlinx.serialization.json.JsonObject

inline fun JsonObject.has(key: String) = get(key) != null
