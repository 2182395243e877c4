package fi.selbenix.maggio.library

/**
 * The launch state of the standalone app, as [StandaloneState] publishes it to the launch screen.
 */
sealed class AppState {
    object Uninitialized : AppState()
    object Waiting : AppState()
    object Ok : AppState()
    object SdCardMissing : AppState()
    data class RecoverableError(val errorCode: String) : AppState()
}
