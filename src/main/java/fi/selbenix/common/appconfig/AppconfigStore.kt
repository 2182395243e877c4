/*
 * Keeps a configuration object of type T stored as a JSON string in SharedPreferences and
 * publishes it to observers. On construction it reads the stored string and decodes it through
 * SdkConfigSerializer, which wraps the given serializer. A successful result is pushed into a
 * BehaviorSubject exposed as appconfigListener. setAppConfig must decode new JSON before anything
 * is stored, so the saved string, the parsed object and the subject stay in step.
 */
package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * A helper class for Appconfig. Loads/saves to SharedPreferences.
 */
public class AppconfigStore<T : SdkConfig>(
  private val serializer: KSerializer<T>,
  private val preferences: SharedPreferences,
  defaultConfigurationFilename: String? = null
) {
  private val jsonSerialization: Json = JsonSerialization.default
  private val sdkConfigSerializer = SdkConfigSerializer(configSerializer = serializer)

  /**
   * Being a BehaviorSubject, it replays the latest config to each new subscriber and stays empty
   * until some config parses.
   */
  private val appconfigListenerSubject = BehaviorSubject.create<T>()
  public val appconfigListener: CurrentValueObservable<T> = CurrentValueObservable(appconfigListenerSubject)

  public var appconfigJsonString: String? = null
    private set

  public var appconfig: T? = null
    private set

  init {
    this.appconfigJsonString = preferences.getString(PREFKEY_APPCONFIG, null)
    this.appconfig = this.appconfigJsonString?.let {
      parseAppconfig(it)
    }
    updateSubject(config = this.appconfig)
  }

  /**
   * Any decode failure is logged and turned into null, so bad stored JSON is treated the same as
   * no stored JSON.
   */
  private fun parseAppconfig(jsonString: String): T? {
    return try {
      jsonSerialization.decodeFromString(sdkConfigSerializer, jsonString)
    } catch (throwable: Throwable) {
      Log.warn(throwable)
      null
    }
  }

  /**
   * Null is skipped, so subscribers only ever receive a parsed config.
   */
  private fun updateSubject(config: T?) {
    if (config != null) {
      appconfigListenerSubject.onNext(config)
    }
  }

  public fun setAppConfig(json: String): Boolean {
    // Invalid JSON returns false and leaves the preferences, both properties and subscribers
    // unchanged.
    val config = parseAppconfig(json) ?: return false
    preferences.editAndApply {
      putString(PREFKEY_APPCONFIG, json)
    }

    this.appconfigJsonString = json
    this.appconfig = config
    updateSubject(config = config)
    return true
  }

  private companion object {
    private const val PREFKEY_APPCONFIG = "richieappconfig"
  }
}
