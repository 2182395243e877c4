package fi.selbenix.maggio.library

internal class StandaloneAppInitAdManagerClosure(
    private val app: StandaloneApp,
) : suspend () -> Any? {

    // Hands back whatever configureAdManager produces.
    override suspend fun invoke(): Any? = app.configureAdManager()
}
