package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile

/**
 * Keeps the user's in-app purchases in the [UserProfile], from where [EntitlementsProvider] sends them to the
 * entitlements endpoint. Usable once [configure] has been called.
 */
object UserProfilePurchasedProductsGateway : PurchasedProductsGateway {
    private var userProfile: UserProfile? = null

    val isConfigured: Boolean
        get() = userProfile != null

    fun configure(userProfile: UserProfile) {
        this.userProfile = userProfile
    }

    override fun getPurchasedProducts(): InAppPurchaseDescriptions? = userProfile?.purchasedProducts

    override fun setPurchasedProducts(inAppPurchaseDescriptions: InAppPurchaseDescriptions?) {
        userProfile?.purchasedProducts = inAppPurchaseDescriptions
    }
}
