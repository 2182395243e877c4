/*
 * Implements TokenGateway by reading and writing the distfree token directly on the given
 * UserProfile, so this class keeps no token of its own.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile

internal class DistFreeTokenGateway(
    val userProfile: UserProfile,
) : TokenGateway {

    override fun getToken(): String? {
        return userProfile.distfreeToken
    }

    override fun setToken(token: String?) {
        userProfile.distfreeToken = token
    }
}
