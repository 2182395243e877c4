/*
 * Mirrors the server-side saved-article list as a set of IDs by listening to ListAPIService
 * events. Mutations only send requests, and the resulting state comes back through
 * Event.StateUpdate. Authentication failures are reported on loginRequired. Other failures become
 * localized toasts.
 */
package fi.selbenix.maggio.library.news.savedarticles

import android.widget.Toast
import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.bookshelflist.Event
import fi.selbenix.maggio.library.bookshelflist.Failure
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.bookshelflist.Operation
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * A stateful client for saving and removing articles. To read article states,
 * use the [articles] observable, and to trigger state updates, use methods
 * [forgetArticle], [saveArticle], [toggleArticle] and [update].
 */
class SavedArticlesService(
    private val listService: ListAPIService,
    private val toastPoster: ForegroundToastPoster,
    private val disposeBag: CompositeDisposable,
    private val localeContext: LocaleContext,
) {
    /**
     * Holds the latest ID set so that late subscribers and toggleArticle see current state. It has
     * no value until the first StateUpdate arrives.
     */
    private val statePublisher = BehaviorSubject.create<Set<String>>()
    /**
     * Only subscribers present at the time of the failure get the signal, because it is not
     * replayed.
     */
    private val loginRequiredPublisher = PublishSubject.create<Unit>()

    val articles = CurrentValueObservable(statePublisher)
    val loginRequired: Observable<Unit> = loginRequiredPublisher

    init {
        listService.events.subscribeBy(
            onNext = { event ->
                when (event) {
                    is Event.StateUpdate -> {
                        // Each state update replaces the whole set, so the set is never merged.
                        // Duplicate item IDs collapse through toSet.
                        statePublisher.onNext(
                            event.new.getComputedItems().map {
                                it.id
                            }.toSet(),
                        )
                    }
                    is Event.ServiceFailure -> {
                        // Authentication failures never produce a toast and only ask for login.
                        if (event.error is Failure.AuthenticationRequired) {
                            loginRequiredPublisher.onNext(Unit)
                        } else {
                            toastTextFromFailure(event.error)?.let { text ->
                                toastPoster.post(text, Toast.LENGTH_LONG)
                            }
                        }
                    }
                }
            },
            onError = { error ->
                Log.error("List api service error", error)
            },
        ).disposeIn(disposeBag)
    }

    /**
     * Builds the message as "<operation text> <reason text>". For example, an Add failing with
     * TooManyOperations gives the save-failed string, a space and the busy string. It returns
     * null, and so no toast, only for a NetworkError during GetAll.
     */
    private fun toastTextFromFailure(failure: Failure): String? {
        val operationName = when (failure.operation) {
            Operation.GetAll -> {
                when (failure) {
                    // If network error happens during an update, ignore
                    is Failure.NetworkError -> return null
                    else -> localeContext.getString(R.string.ui_news_saved_articles_retrieval_failed)
                }
            }
            is Operation.Add -> localeContext.getString(R.string.ui_news_saved_articles_save_failed)
            is Operation.Delete -> localeContext.getString(R.string.ui_news_saved_articles_removal_failed)
        }
        // Any failure other than TooManyOperations and NetworkError gets the generic
        // internal-error reason.
        val reason = when (failure) {
            is Failure.TooManyOperations -> localeContext.getString(R.string.ui_news_saved_articles_reason_busy)
            is Failure.NetworkError -> localeContext.getString(R.string.ui_news_saved_articles_reason_network_error)
            else -> localeContext.getString(R.string.ui_news_saved_articles_reason_internal_error)
        }
        return "$operationName $reason"
    }

    fun forgetArticle(publisherId: String) {
        // Blank IDs are dropped without any request, here and in the other mutation methods.
        if (publisherId.isBlank()) return
        listService.delete(publisherId)
    }

    fun saveArticle(publisherId: String) {
        if (publisherId.isBlank()) return
        listService.add(publisherId)
    }

    fun toggleArticle(publisherId: String) {
        if (publisherId.isBlank()) return
        // Decides from the last received state, not from pending requests. If no state exists yet
        // or the ID is absent, it saves. Two quick toggles before a state update can therefore
        // send the same request twice.
        if (articles.value?.contains(publisherId) == true) {
            forgetArticle(publisherId)
        } else {
            saveArticle(publisherId)
        }
    }

    fun update() {
        // The refreshed list is delivered through the events stream, not returned.
        listService.update()
    }
}
