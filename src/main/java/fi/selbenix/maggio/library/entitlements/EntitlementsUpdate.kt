package fi.selbenix.maggio.library.entitlements

/**
 * The outcome of a refresh from the entitlements endpoint, as [EntitlementsProvider.entitlementsUpdate] emits it.
 */
sealed class EntitlementsUpdate {
    /** The refresh finished; [jwt] is the entitlements token now held (`null` once cleared). */
    class Success(val jwt: String?) : EntitlementsUpdate()

    class Failure(val error: Exception) : EntitlementsUpdate()
}
