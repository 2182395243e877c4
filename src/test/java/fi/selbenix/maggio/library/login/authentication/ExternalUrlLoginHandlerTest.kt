/*
 * Checks that ExternalUrlLoginHandler stores the token of a returning login URL only after the app
 * has marked, in TemporaryObjectHolder, that it opened a login page.
 */
package fi.selbenix.maggio.library.login.authentication

import android.app.Application
import android.content.Intent
import android.net.Uri
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.util.TemporaryObjectHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExternalUrlLoginHandlerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun keepsTheTokenOfALoginPageOnlyWhenTheAppOpenedOne() {
        val userProfile = UserProfile.newInstance(context)
        val handler = ExternalUrlLoginHandler(userProfile) {}
        val returned = Intent(Intent.ACTION_VIEW, Uri.parse("maggiotest://login?token=token-1"))

        handler.checkLoginIntent(returned)
        // Without that mark, the same intent is ignored and no token is kept.
        assertNull(userProfile.distfreeToken)

        // What the navigation leaves when it opens the login page in the browser.
        TemporaryObjectHolder.save("OauthSessionType", OauthSessionType.LOGIN)
        handler.checkLoginIntent(returned)

        // A fresh UserProfile reads the token, so it was persisted and not just held by the
        // handler's instance.
        assertEquals("token-1", UserProfile.newInstance(context).distfreeToken)
    }
}
