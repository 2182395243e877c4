/*
 * Gives a JavaScriptEngine host objects under fixed global names. installExtras registers console
 * output, shared-state access and a UUID factory. installBlueConic separately registers a
 * BlueConic profile created for an activity. The factory functions below build each object as an
 * anonymous implementation that forwards calls to println, the SharedStateStorage or a UUID
 * generator.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.blueconicanalytics.BlueConicProfile
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.sharedstate.SharedStateStorage
import java.util.UUID

/**
 * Objects given to the scripts of the app: `console`, `sharedState` (the app's [SharedStateStorage]) and `uuid`,
 * and BlueConic's profile as `blueConic` where the app has BlueConic.
 */
object JavaScriptExtras {
    fun installExtras(engine: JavaScriptEngine, operationName: String, sharedStateStorage: SharedStateStorage) {
        engine.set("console", Console::class.java, makeConsole(operationName))
        engine.set("sharedState", SharedStateAccess::class.java, makeSharedStateAccess(sharedStateStorage))
        // The lambda runs on every make() call, so each call from a script returns a new random
        // UUID.
        engine.set("uuid", UUIDFactory::class.java, makeUUIDFactory { UUID.randomUUID() })
    }

    /** BlueConic's profile as the scripts see it. */
    interface BlueConicProfileAccess {
        fun setProfileValue(key: String, value: String)
    }

    fun installBlueConic(engine: JavaScriptEngine, activity: Activity) {
        // A new profile object is created on each install.
        val profile = BlueConicProfile.create(activity)
        engine.set("blueConic", BlueConicProfileAccess::class.java, object : BlueConicProfileAccess {
            override fun setProfileValue(key: String, value: String) = profile.setProfileValue(key, value)
        })
    }
}

internal fun makeConsole(prefix: String): Console {
    return object : Console {
        override fun log(vararg arguments: Any?) {
            // With prefix "feed" and arguments (1, "a"), this prints "JS Console (feed): 1, a".
            // With an empty prefix it prints "JS Console: 1, a", and null arguments print as
            // "null".
            val properties = if (prefix.isNotEmpty()) " ($prefix)" else ""
            println("JS Console$properties: ${arguments.joinToString()}")
        }
    }
}

internal fun makeSharedStateAccess(sharedStateStorage: SharedStateStorage) =
    object : SharedStateAccess {
        // Values are stored as UTF-8 bytes, so strings round-trip. A missing key gives the script
        // null.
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

/**
 * Taking the generator as a function lets callers supply fixed UUIDs. installExtras passes
 * UUID.randomUUID.
 */
internal fun makeUUIDFactory(uuidGen: () -> UUID) =
    object : UUIDFactory {
        override fun make(): String {
            return uuidGen().toString()
        }
    }
