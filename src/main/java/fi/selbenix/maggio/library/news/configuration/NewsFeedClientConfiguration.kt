/*
 * Holds the client settings for one news feed and turns them from JSON and Parcel form into a
 * typed object. A flat `Raw` record is built from the JSON keys, and `fromRaw` checks it and
 * merges its two auth flags and its token-source string into one `AuthRefreshMode`. The two
 * derived booleans read that mode back. `writeToParcel` and `CREATOR` must write and read the
 * fields in the same order, and they mark each nullable nested object with a 0/1 flag.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

import fi.selbenix.common.Log

import kotlinx.parcelize.Parcelize

/**
 * The adapter class named here does the JSON decoding, not Gson's default reflection, so the
 * constructor defaults below do not apply to JSON input unless that adapter uses them.
 */
@JsonAdapter(NewsFeedClientConfigurationDeserializer::class)
public data class NewsFeedClientConfiguration(
    val url: String,
    val authRefreshMode: AuthRefreshMode = AuthRefreshMode.NoAuthorization,
    val mergeConfig: NewsFeedMergeConfiguration? = null,
    val skipBackgroundRefresh: Boolean = false,
    var articlesDisplayConfiguration: NewsArticlesDisplayConfiguration? = null,
    val triggerRefreshOnStoreKeys: Set<String>,
) : Parcelable {

    /**
     * This is true for both sending modes and false only for `NoAuthorization`, so it matches
     * `Raw.sendAuthorizationHeader` after `fromRaw` has run.
     */
    public val sendAuthorizationHeader: Boolean
        get() =
            when (authRefreshMode) {
                AuthRefreshMode.NoAuthorization -> false
                is AuthRefreshMode.SendAuthorization,
                is AuthRefreshMode.SendAuthorizationNoHiddenRefresh -> true
            }

    /**
     * Only `SendAuthorizationNoHiddenRefresh` gives true; `fromRaw` rejects a config that skips
     * hidden refresh without sending authorization.
     */
    public val skipHiddenRefresh: Boolean
        get() =
            when (authRefreshMode) {
                AuthRefreshMode.NoAuthorization -> false
                is AuthRefreshMode.SendAuthorization -> false
                is AuthRefreshMode.SendAuthorizationNoHiddenRefresh -> true
            }

    override fun describeContents(): Int = 0
    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        // The write order here (url, mode, merge, skip flag, display config, keys) must match the
        // read order in `CREATOR.createFromParcel` exactly, or every later field is misread.
        dest.writeString(url)
        dest.writeParcelable(authRefreshMode, flags)
        // A 0/1 presence flag comes before the nested object, so the reader knows whether to call
        // the nested creator or return null.
        if (mergeConfig == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            mergeConfig.writeToParcel(dest, flags)
        }
        dest.writeInt(if (skipBackgroundRefresh) 1 else 0)

        if (articlesDisplayConfiguration == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The `!!` is needed because a `var` property cannot be smart-cast after its null
            // check.
            articlesDisplayConfiguration!!.writeToParcel(dest, flags)
        }

        // The count is written before the strings; the reader loops that many times. For example,
        // keys {"a","b"} give 2, "a", "b".
        dest.writeInt(triggerRefreshOnStoreKeys.size)
        triggerRefreshOnStoreKeys.forEach {
            dest.writeString(it)
        }
    }

    /**
     * Mirrors the JSON keys one to one. `articlesDisplayConfiguration` has no `SerializedName`, so
     * it is filled in apart from the plain key mapping.
     */
    public data class Raw(
        @SerializedName("url")
        val url: String,
        @SerializedName("merge")
        val mergeConfig: NewsFeedMergeConfiguration? = null,
        @SerializedName("send_authorization_header")
        val sendAuthorizationHeader: Boolean = false,
        @SerializedName("skip_background_refresh")
        val skipBackgroundRefresh: Boolean = false,
        @SerializedName("skip_authenticated_hidden_refresh")
        val skipAuthenticatedHiddenRefresh: Boolean = false,
        @SerializedName("authorization_header_token_source")
        val authorizationHeaderTokenSource: String? = null,
        @SerializedName("trigger_refresh_on_store_keys")
        val triggerRefreshOnStoreKeys: Set<String>? = null,
        var articlesDisplayConfiguration: NewsArticlesDisplayConfiguration? = null,
    )

    companion object {
        @JvmField
        val CREATOR =
            object : Parcelable.Creator<NewsFeedClientConfiguration> {
                override fun createFromParcel(parcel: Parcel): NewsFeedClientConfiguration =
                    NewsFeedClientConfiguration(
                        url = parcel.readString()!!,
                        authRefreshMode =
                            parcel.readParcelable(NewsFeedClientConfiguration::class.java.classLoader)!!,
                        mergeConfig =
                            if (parcel.readInt() == 0) {
                                null
                            } else {
                                NewsFeedMergeConfiguration.CREATOR.createFromParcel(parcel)
                            },
                        skipBackgroundRefresh = parcel.readInt() != 0,
                        articlesDisplayConfiguration =
                            if (parcel.readInt() != 0) NewsArticlesDisplayConfiguration.CREATOR.createFromParcel(parcel) else null,
                        triggerRefreshOnStoreKeys =
                            (0 until parcel.readInt()).mapTo(mutableSetOf()) {
                                parcel.readString()!!
                            },
                    )

                override fun newArray(size: Int): Array<NewsFeedClientConfiguration?> = arrayOfNulls(size)
            }

        // Returns null when hidden refresh skipping is requested without sending authorization.
        public fun fromRaw(raw: Raw): NewsFeedClientConfiguration? {
            // A missing source defaults to the Richie token without a warning; an unknown string
            // logs a warning and falls back to the same value.
            val source =
                when (raw.authorizationHeaderTokenSource) {
                    "richie_token", null -> AuthTokenSource.RICHIE_TOKEN
                    "oauth2_id" -> AuthTokenSource.OAUTH2_ID
                    "oauth2_access" -> AuthTokenSource.OAUTH2_ACCESS
                    else -> {
                        Log.warn("Invalid authorization_header_token_source value ${raw.authorizationHeaderTokenSource}, defaulting to richie_token")
                        AuthTokenSource.RICHIE_TOKEN
                    }
                }

            // This is the one flag combination that is rejected, so callers must handle a null
            // result.
            if (!raw.sendAuthorizationHeader && raw.skipAuthenticatedHiddenRefresh) {
                Log.warn("Invalid configuration for feed: send_authorization_header was false but skip_authenticated_hidden_refresh was true")
                return null
            }

            // Example: send=true, skip=false gives `SendAuthorization(source)`; send=false,
            // skip=false gives `NoAuthorization`, and the parsed source is dropped.
            val mode =
                when {
                    !raw.sendAuthorizationHeader && !raw.skipAuthenticatedHiddenRefresh -> AuthRefreshMode.NoAuthorization
                    raw.sendAuthorizationHeader && raw.skipAuthenticatedHiddenRefresh -> AuthRefreshMode.SendAuthorizationNoHiddenRefresh(source)
                    else -> AuthRefreshMode.SendAuthorization(source)
                }
            return NewsFeedClientConfiguration(
                url = raw.url,
                authRefreshMode = mode,
                mergeConfig = raw.mergeConfig,
                skipBackgroundRefresh = raw.skipBackgroundRefresh,
                articlesDisplayConfiguration = raw.articlesDisplayConfiguration,
                triggerRefreshOnStoreKeys = raw.triggerRefreshOnStoreKeys ?: emptySet(),
            )
        }
    }

    public sealed class AuthRefreshMode : Parcelable {
        @Parcelize
        public object NoAuthorization : AuthRefreshMode()

        @Parcelize
        public data class SendAuthorization(
            val source: AuthTokenSource,
        ) : AuthRefreshMode()

        @Parcelize
        public data class SendAuthorizationNoHiddenRefresh(
            val source: AuthTokenSource,
        ) : AuthRefreshMode()
    }

    @Parcelize
    public enum class AuthTokenSource : Parcelable {
        RICHIE_TOKEN,
        OAUTH2_ID,
        OAUTH2_ACCESS,
    }
}
