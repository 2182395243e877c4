/*
 * Holds the app's remote configuration, decoded by kotlinx.serialization from snake_case JSON keys
 * into typed Kotlin properties. The two required URLs (app content and book prefix) go through
 * UrlSerializer. Every other URL is nullable and uses OptionalUrlSerializer, so one config can
 * leave whole features unset. The class fulfils SdkConfig by overriding richieAppId. The three raw
 * editions and billing fields stay private and are read only through the derived properties at the
 * end of the class.
 */
package fi.selbenix.common.appconfig

import fi.selbenix.common.OptionalUrlSerializer
import fi.selbenix.common.UrlSerializer
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.net.URL

/**
 * No constructor parameter has a default value, so the generated serializer expects every listed
 * key. A nullable property accepts an explicit JSON null. Whether a missing key is tolerated
 * instead of failing depends on the settings of the Json instance that decodes it. Because this is
 * a data class, equals, hashCode and copy compare and copy all of these properties. That includes
 * the private ones, so two configs that differ only in editions data are not equal.
 */
@Serializable
data class BooksConfig(

    @SerialName("richie_app_id")
    override val richieAppId: String?,

    @SerialName("app_content_url")
    @Serializable(with = UrlSerializer::class)
    val appContentUrl: URL,

    @SerialName("app_content_slim_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val appContentSlimUrl: URL?,

    @SerialName("app_content_compositions")
    val appContentCompositions: List<String>,

    @SerialName("book_prefix_url")
    @Serializable(with = UrlSerializer::class)
    val bookPrefixUrl: URL,

    @SerialName("book_access_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val bookAccessPrefixUrl: URL?,

    @SerialName("album_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val albumPrefixUrl: URL?,

    @SerialName("album_access_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val albumAccessPrefixUrl: URL?,

    @SerialName("playlist_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val playlistPrefixUrl: URL?,

    @SerialName("podcast_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val podcastPrefixUrl: URL?,

    @SerialName("alert")
    val alert: AlertDescription?,

    @SerialName("ratings_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val ratingsPrefixUrl: URL?,

    @SerialName("reading_list_sync_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val readingListSyncUrl: URL?,
    @SerialName("reading_position_sync_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val readingPositionSyncUrl: URL?,
    @SerialName("read_books_list_sync_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val readBooksListSyncUrl: URL?,

    @SerialName("customer_recommendations_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val customerRecommendationUrl: URL?,

    @SerialName("product_recommendations_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val productRecommendationUrl: URL?,

    @SerialName("playlists_sync_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val playlistsSyncUrl: URL?,

    @SerialName("track_metadata_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val trackMetadataUrl: URL?,

    @SerialName("composition_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val compositionPrefixUrl: URL?,

    @SerialName("push_notifications_configuration")
    val pushNotificationConfig: PushNotificationsConfiguration?,

    @SerialName("entitlements_worker_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val entitlementsWorkerUrl: URL?,

    @SerialName("privacy_policy_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val privacyPolicyUrl: URL?,
    @SerialName("terms_of_use_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val termsOfUseUrl: URL?,
    @SerialName("feedback_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val feedbackUrl: URL?,
    @SerialName("web_forgot_password_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val forgotPasswordUrl: URL?,
    @SerialName("manage_account_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val manageAccountUrl: URL?,

    @SerialName("faq_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val faqUrl: URL?,

    @SerialName("emailverify_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val emailverifyPrefixUrl: URL?,
    @SerialName("access_token_verify_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val accessTokenVerifyUrl: URL?,
    @SerialName("contact_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val contactUrl: URL?,

    @SerialName("analytics_configuration")
    val analyticsConfig: HttpAnalyticsConfiguration?,

    @SerialName("remote_reporting")
    val remoteReporting: Collection<RemoteReporting>?,

    @SerialName("editions_issue_list_url_template")
    private val editionsIssueListUrlTemplate: String?,
    @SerialName("editions_orgs")
    private val editionsOrgs: List<String>?,
    @SerialName("send_audio_billing_events")
    private val _sendAudioBillingEvents: Boolean?,
) : SdkConfig {

    // This checks only that both values are non-null, not what they contain. A present template
    // with an empty orgs list still gives true: template "t" with orgs [] yields true, while a
    // null template yields false whatever orgs holds. Callers should check this flag first,
    // because it is their only way to learn whether the private editions fields are set.
    val hasRequiredEditionsProperties: Boolean
        get() = editionsIssueListUrlTemplate != null && editionsOrgs != null

    // The nullable flag collapses to a plain Boolean here. A JSON null, or a null left by
    // decoding, becomes false, so billing events are sent only when the config says true
    // explicitly.
    val sendAudioBillingEvents: Boolean
        get() = _sendAudioBillingEvents ?: false

}
