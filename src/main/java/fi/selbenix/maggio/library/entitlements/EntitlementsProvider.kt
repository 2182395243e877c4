/*
 * Fetches entitlement tokens from a configured endpoint and publishes the outcome through Rx
 * subjects. A refresh starts in startNetworkUpdate, which decides whether a request is needed and
 * allows only one at a time. It then launches fetchEntitlements in the coroutine scope. That
 * function turns the HTTP response into a Result, stores the analytics data and token through the
 * injected gateways, and emits Success or Failure on the update subject. The success path stores
 * analytics data before it emits, because notifyListenersOfSuccess reads that data back from the
 * store.
 */
package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.RichieErrorReporting
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.subjects.PublishSubject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class EntitlementsProvider(
    private val endpoint: EntitlementsEndpoint,
    private val downloadFactory: UrlAsyncFactory,
    private val tokenGateway: TokenGateway,
    private val purchasedProductsGateway: PurchasedProductsGateway,
    private val gson: Gson,
    private val entitlementsAnalyticsDataStore: EntitlementsAnalyticsDataStore,
    private val allowNetworkUpdate: () -> Boolean,
    private val scope: CoroutineScope
) {
    /**
     * Holds the running refresh job so that concurrent requests attach to it instead of starting a
     * second fetch; it is reset to null inside the job once the fetch returns.
     */
    private var currentEntitlementsRefresh: Job? = null
    private val analyticsDataPublisher = PublishSubject.create<MutableMap<String, Any>>()
    private val unauthorizedResponsePublisher = PublishSubject.create<Unit>()
    private val entitlementsUpdatePublisher = PublishSubject.create<EntitlementsUpdate>()

    /**
     * Failures are filtered out, and the Optional may hold null after clearEntitlements or after a
     * response without a token.
     */
    val jwtObservable: Observable<Optional<String>> =
        entitlementsUpdatePublisher
        .filter { it is EntitlementsUpdate.Success }
        .map { Optional((it as? EntitlementsUpdate.Success)?.jwt) }

    val analyticsDataObservable: Observable<MutableMap<String, Any>> =
        analyticsDataPublisher

    /**
     * Emitted when a network call made with [EntitlementsProvider] returns a `HTTP 401 (Unauthorized)` response
     * with a header `richie-logout`: `1`.
     */
    val unauthorizedResponseObservable: Observable<Unit> =
        unauthorizedResponsePublisher

    val entitlementsUpdate: Observable<EntitlementsUpdate> =
        entitlementsUpdatePublisher

    /**
     * Builds the request from the endpoint settings, then maps the status code to a Result: 200 is
     * parsed, while 401, 413 and any other code become failures with their own side effects.
     */
    private suspend fun fetchEntitlements(authToken: String?, inAppPurchases: InAppPurchaseDescriptions?) {
        val headers = mutableMapOf("Content-Type" to "application/json")
        if (authToken != null) {
            headers["Authorization"] = "Bearer $authToken"
        }
        val isPost = (endpoint.method == URLDownload.RequestMethod.POST)
        var bodyBytes: ByteArray? = null
        // A body is sent only for POST, and only when purchases are present; for example, a GET
        // endpoint never uploads purchases.
        if (isPost && (inAppPurchases != null)) {
            bodyBytes = inAppPurchases.jsonRepresentation()?.toByteArray()
        }
        val request = UrlDownloadRequest(
            url = endpoint.url, method = endpoint.method,
            headers = headers, bytesToUpload = bodyBytes)
        val response = try {
            // Any exception from the download, or from a failing cast to the memory response,
            // leaves response null so the first branch below reports it.
            downloadFactory.makeMemory(request) as UrlDownloadResponse.Memory
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }
        val result: Result<EntitlementsResponse?> = when {
            response == null -> Result.failure(Exception("Request failed with an exception"))
            response.statusCode == 200 -> {
                val body = response.bytes.decodeToString()
                try {
                    // If the parse yields null rather than throwing, the success path still runs
                    // with null analytics data and a null token.
                    Result.success(gson.fromJson(body, EntitlementsResponse::class.java))
                } catch (e: Exception) {
                    RichieErrorReporting.sendErrorReport(
                        "Entitlements parsing failed",
                        "Extra info",
                        mapOf(
                            "Response body" to body,
                            "Exception message" to e.message,
                            "Exception class" to e::class.java.name
                        )
                    )
                    Result.failure(e)
                }
            }
            response.statusCode == 401 -> {
                val logoutHeader = response.responseHeader("richie-logout")
                // The check is a substring test, so a header value such as "1" or "10" emits the
                // logout event, while "0" does not.
                if (logoutHeader != null && logoutHeader.contains("1")) {
                    unauthorizedResponsePublisher.onNext(Unit)
                }
                Result.failure(Exception("HTTP 401 received"))
            }
            response.statusCode == 413 -> {
                // With no uploaded body, for example on a GET request, the reported size is "0".
                val bodySize = request.bytesToUpload?.size?.toString() ?: "0"
                RichieErrorReporting.sendErrorReport(
                    "Entitlements endpoint responded with 'HTTP 413 Payload Too Large'",
                    "Response",
                    mapOf("Body size" to bodySize)
                )
                Result.failure(Exception("HTTP 413 received"))
            }
            else -> Result.failure(Exception("Non-200 response: ${response.statusCode}"))
        }
        // Analytics data must be stored before the token update, because the success notification
        // reads it back from the store.
        if (result.isSuccess) {
            val entitlementsResponse = result.getOrNull()
            entitlementsAnalyticsDataStore.setAnalyticsData(entitlementsResponse?.analyticsData)
            updateTokenAndNotifyListeners(entitlementsResponse?.token)
        } else {
            val exception = result.exceptionOrNull()
            Log.warn(exception)
            // Every failure branch above is built from an Exception, so this cast holds for the
            // results created here.
            notifyListenersOfError(exception as Exception)
        }
    }

    val jwt: String?
        get() = tokenGateway.token

    private fun notifyListenersOfError(e: Exception) {
        entitlementsUpdatePublisher.onNext(EntitlementsUpdate.Failure(e))
    }

    /**
     * Emits the token currently held by the gateway, then forwards only the analytics entries
     * whose keys are Strings.
     */
    private fun notifyListenersOfSuccess() {
        entitlementsUpdatePublisher.onNext(EntitlementsUpdate.Success(tokenGateway.token))
        analyticsData?.let {
            val filteredData = mutableMapOf<String, Any>()
            for (mutableEntry in it) {
                if (mutableEntry.key is String) {
                    filteredData[(mutableEntry.key as String)] = mutableEntry.value!!
                }
            }
            analyticsDataPublisher.onNext(filteredData)
        }
    }

    /**
     * Returns true only when a new fetch was launched; forced skips the allowNetworkUpdate check,
     * and the emitter, when given, completes once the refresh or the clearing is done.
     */
    private fun startNetworkUpdate(forced: Boolean, single: SingleEmitter<Unit>?): Boolean {
        if (!forced && !allowNetworkUpdate()) {
            return false
        }
        val authToken = tokenGateway.token
        var inAppPurchases: InAppPurchaseDescriptions? =
            purchasedProductsGateway.purchasedProducts
        // Purchases are dropped when the list is empty or the endpoint is not POST, because they
        // would never be sent.
        if (inAppPurchases != null && (inAppPurchases.isEmpty() || endpoint.method != URLDownload.RequestMethod.POST)) {
            // the in-app purchases are not going to be used at all; set to null since there is
            // no point in reporting / logging them
            inAppPurchases = null
        }
        // With neither a token nor purchases there is nothing to authenticate, so the entitlements
        // are cleared locally and no request is made.
        if (authToken == null && inAppPurchases == null) {
            clearEntitlements()
            single?.onSuccessIfNotDisposed(Unit)
            return false
        }
        val runningRefresh = currentEntitlementsRefresh
        if (runningRefresh != null) {
            // only allow one update at a time
            runningRefresh.invokeOnCompletion { single?.onSuccessIfNotDisposed(Unit) }
            return false
        }
        currentEntitlementsRefresh = scope.launchWithOuterScope {
            fetchEntitlements(authToken, inAppPurchases)
            // The job is reset before the emitter completes, so a subscriber that refreshes again
            // on completion can start a new fetch.
            currentEntitlementsRefresh = null
            single?.onSuccessIfNotDisposed(Unit)
        }
        return true
    }

    /**
     * The token is stored first because notifyListenersOfSuccess emits whatever the gateway holds.
     */
    private fun updateTokenAndNotifyListeners(token: String?) {
        tokenGateway.token = token
        notifyListenersOfSuccess()
    }

    /**
     * Listeners see clearing as a Success update with a null token.
     */
    fun clearEntitlements() {
        entitlementsAnalyticsDataStore.apply {
            setAnalyticsData(null)
        }
        updateTokenAndNotifyListeners(null)
    }

    /**
     * Suspends until a forced refresh completes, then returns the stored token; after a failed
     * request this is still the previous token.
     */
    suspend fun forceRefreshEntitlements(): String? = suspendCoroutine { continuation ->
        refreshEntitlementsIgnoringExpiryWithCallback()
            .subscribeBy { continuation.resume(jwt) }
    }

    @get:Suppress("UNCHECKED_CAST")
    val analyticsData: Map<*, *>?
        get() = entitlementsAnalyticsDataStore.getAnalyticsData()

    /**
     * When no token is stored, the result is an empty list.
     */
    val currentEntitlements: List<String>
        get() = jwt?.let { token ->
            Jwt(token).entitlements
        } ?: emptyList()

    /**
     * Not forced, so this returns false when allowNetworkUpdate denies the refresh.
     */
    fun refreshEntitlementsIgnoringExpiry(): Boolean {
        return startNetworkUpdate(false, null)
    }

    /**
     * Start a refresh from the entitlement endpoint even when network updates are otherwise
     * not allowed, and return a [Single] that succeeds once the refresh has finished.
     */
    fun refreshEntitlementsIgnoringExpiryWithCallback(): Single<Unit> {
        // The Boolean from startNetworkUpdate is ignored here; the emitter is completed by one of
        // the paths inside it.
        return Single.create { emitter ->
            startNetworkUpdate(forced = true, emitter)
        }
    }
}
