/*
 * Runs one reading session. onCreate looks up the presentation info for the intent's identifier
 * and turns it into the reader model. It then optionally sets up dynamic ads, starts analytics,
 * shows the Compose reader and subscribes to external close requests. When the activity is
 * finishing, onDestroy ends the analytics, invalidates the model and deletes the presentation
 * info. A recreation that is not finishing keeps the info, so the new instance finds it again.
 */
package fi.selbenix.maggio.reader.editions

import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import fi.selbenix.common.Log
import fi.selbenix.maggio.reader.ExternalEvent
import fi.selbenix.maggio.reader.ExternalEventReceiver
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.editions.ads.EditionsDynamicAdProvider
import fi.selbenix.maggio.reader.editions.ads.EditionsReaderDynamicAdsViewModelUpdater
import fi.selbenix.maggio.reader.editions.analytics.EditionsReaderAnalytics
import fi.selbenix.maggio.reader.editions.compose.EditionsReader
import fi.selbenix.maggio.reader.editions.compose.EditionsReaderViewModel
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The editions reader: shows the edition that [fi.selbenix.maggio.reader.LibraryIssue] prepared
 * for presentation (identified by the intent's presentation identifier) with the Compose reader
 * [EditionsReader], reports the reading to the edition's analytics listeners and closes when the
 * host app asks to close the edition.
 */
class EditionsReaderActivity : AppCompatActivity() {
    private var presentationIdentifier: String? = null
    private var analytics: EditionsReaderAnalytics? = null
    private var model: EditionsReaderModel? = null
    private var externalEventReceiver: ExternalEventReceiver? = null
    private val disposeBag = CompositeDisposable()
    /**
     * With one buffer slot that drops the oldest value, tryEmit always succeeds without
     * suspending, and a slow collector sees the newest level.
     */
    private val trimMemoryFlow = MutableSharedFlow<Int>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val identifier = intent.getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY)
        // No lookup is made until the library is configured, so an unconfigured library also takes
        // the error path.
        val presentationInfo = identifier
            ?.takeIf { Maggio.isInstanceConfigured() }
            ?.let { Maggio.getInstance().getPresentationInfo(it) }
        if (presentationInfo == null) {
            Log.error("No presentation info for identifier '$identifier'.")
            // A message supplied by the caller is shown before closing; without one, the activity
            // just finishes.
            intent.getStringExtra(EditionsReaderActivityKt.ERROR_MESSAGE_KEY)?.let {
                Toast.makeText(this, it, Toast.LENGTH_LONG).show()
            }
            finish()
            // Returning here leaves every field null, which the null checks in onDestroy allow
            // for.
            return
        }
        presentationIdentifier = identifier
        // Sets the intent's product tag on the info, which is null when the extra is absent.
        presentationInfo.setProductTag(intent.getStringExtra(Maggio.ANALYTICS_PRODUCT_TAG))

        val maggio = Maggio.getInstance()
        val readerModel = presentationInfoToEditionsReaderModel(presentationInfo)
        model = readerModel
        val edition = readerModel.edition

        val slotName = edition.adSlotName
        val dynamicAdsViewModelUpdater =
            if (slotName != null && maggio.editionsReaderConfiguration.useDynamicAds && maggio.adManager != null) {
                EditionsReaderDynamicAdsViewModelUpdater(readerModel, EditionsDynamicAdProvider(maggio.adManager, slotName))
            } else {
                null
            }

        val readerAnalytics = EditionsReaderAnalytics(this, edition, presentationInfo.analyticsListener)
        analytics = readerAnalytics
        readerAnalytics.didBeginReading()

        setContent {
            // The reader's events go to the analytics, and its exit finishes the activity.
            EditionsReader(
                model = EditionsReaderViewModel(readerModel),
                progressStore = ReadingProgressStore(this),
                dynamicAdsViewModelUpdater = dynamicAdsViewModelUpdater,
                bookmarksGateway = maggio.bookmarksGateway,
                onTrimMemoryFlow = trimMemoryFlow,
                onEvent = readerAnalytics::handleEvent,
                onExit = ::finish,
            )
        }

        val receiver = ExternalEventReceiver(this)
        externalEventReceiver = receiver
        // A close request from the host app finishes the activity, so onDestroy then runs the
        // finishing clean-up.
        disposeBag.add(
            receiver.events.subscribe { event ->
                if (event is ExternalEvent.CloseEdition) {
                    finish()
                }
            },
        )
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        trimMemoryFlow.tryEmit(level)
    }

    override fun onDestroy() {
        if (isFinishing) {
            analytics?.didEndReading()
            model?.invalidate()
            presentationIdentifier?.let {
                if (Maggio.isInstanceConfigured()) {
                    Maggio.getInstance().deletePresentationInfo(it)
                }
            }
        }
        // Unregistering and disposing happen on every destroy, since a recreated activity makes
        // its own receiver and subscription.
        externalEventReceiver?.onDestroy()
        externalEventReceiver = null
        disposeBag.dispose()
        super.onDestroy()
    }
}
