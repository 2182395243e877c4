package fi.selbenix.maggio.library.login

import fi.selbenix.common.ExecutorPool
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Tells whether the user is logged in, from the token that the sign-in (OAuth2 access token or entitlements
 * token) currently holds, and tells its listeners when that changes.
 *
 * @param accessToken the token held when the provider is made
 * @param loginState emits the token each time the sign-in changes it (`null` when logged out)
 */
class LoginStateProvider(
    accessToken: String?,
    loginState: Flow<String?>,
    private val refreshAuthToken: suspend () -> String?,
    private val userNameProvider: () -> String?,
    scope: CoroutineScope,
) {
    enum class LoginState {
        LOGGED_IN,
        LOGGED_OUT,
        ENTITLEMENTS_CHANGED,
    }

    interface Listener {
        fun onUserLoggedInStatusChanged(status: LoginState)
    }

    private var token: String? = accessToken
    private val listeners = LinkedHashSet<Listener>()
    private val loginStatePublisher = PublishSubject.create<LoginState>()

    /** Emits each change of the login state. */
    val loginState: Observable<LoginState> = loginStatePublisher

    val isUserLoggedIn: Boolean
        get() = token != null

    val userName: String?
        get() = userNameProvider()

    init {
        loginState.onEach { newToken ->
            ExecutorPool.uiExecutor.execute { tokenChanged(newToken) }
        }.launchIn(scope)
    }

    private fun tokenChanged(newToken: String?) {
        val oldToken = token
        if (newToken == oldToken) return
        token = newToken
        val state = when {
            newToken == null -> LoginState.LOGGED_OUT
            oldToken == null -> LoginState.LOGGED_IN
            else -> LoginState.ENTITLEMENTS_CHANGED
        }
        loginStatePublisher.onNext(state)
        listeners.toList().forEach { it.onUserLoggedInStatusChanged(state) }
    }

    /**
     * The token of the signed-in user, refreshed first when it needs to be; `null` when logged out.
     */
    suspend fun currentToken(): String? = refreshAuthToken()

    fun addLoginStateListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeLoginStateListener(listener: Listener) {
        listeners.remove(listener)
    }
}
