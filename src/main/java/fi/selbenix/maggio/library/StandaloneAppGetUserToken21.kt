/*
 * Turns the token downloader's listener callbacks into the result of a suspended coroutine. On
 * success, it marks the user-token launch step complete and resumes with the token. On failure, it
 * logs the error and resumes with an exception whose message is the user-token launch error code.
 */
package fi.selbenix.maggio.library

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.common.Log
import kotlin.coroutines.Continuation

public final class `StandaloneApp$getUserToken$2$1`(
    private val `this$0`: StandaloneApp,
    private val `$continuation`: Continuation<String>
) : IAnalyticsUserTokenDownloader.TokenListener {
    public override fun onReceivedToken(userToken: String) {
        // The step is reported before the waiting coroutine is resumed.
        this.`this$0`.launchLogListener.onStepCompleted(LaunchCompletedSteps.GET_USER_TOKEN.value);
        this.`$continuation`.resumeWith(Result.success(userToken));
    }

    public override fun onFailedTokenDownload() {
        Log.error("could not get user token");
        this.`$continuation`.resumeWith(Result.failure(Exception(LaunchError.USER_TOKEN.code)));
    }
}
