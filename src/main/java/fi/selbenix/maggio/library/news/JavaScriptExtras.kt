package fi.selbenix.maggio.library.news

import fi.selbenix.common.sharedstate.SharedStateStorage
import java.util.UUID

internal fun makeConsole(prefix: String): Console {
    return object : Console {
        override fun log(vararg arguments: Any?) {
            val properties = if (prefix.isNotEmpty()) " ($prefix)" else ""
            println("JS Console$properties: ${arguments.joinToString()}")
        }
    }
}

internal fun makeSharedStateAccess(sharedStateStorage: SharedStateStorage) =
    object : SharedStateAccess {
        override fun getString(key: String) =
            sharedStateStorage.get(key)?.toString(Charsets.UTF_8)

        override fun setString(key: String, value: String) {
            sharedStateStorage.set(key, value.toByteArray(Charsets.UTF_8))
        }

        override fun removeValue(key: String) {
            sharedStateStorage.remove(key)
        }

        override fun keys() = sharedStateStorage.keys
    }

internal fun makeUUIDFactory(uuidGen: () -> UUID) =
    object : UUIDFactory {
        override fun make(): String {
            return uuidGen().toString()
        }
    }
