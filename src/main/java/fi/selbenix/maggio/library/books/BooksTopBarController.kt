/*
 * Inflates a top bar view once at construction, styles it from the user's app config and exposes
 * its clicks to the books library. Only a back button is wired. Its clicks go into a
 * PublishSubject, so subscribers see only clicks made after they subscribe.
 */
package fi.selbenix.maggio.library.books

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.databinding.MTopBarViewBinding
import fi.selbenix.maggio.library.ui.TopBarTitleMode
import fi.selbenix.maggio.library.ui.setupTopBarInView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The app's own top bar for the books library, configured from the app config; its back button reports
 * [ActionBarProvider.ButtonClick.Back].
 */
class BooksTopBarController(context: Context, userProfile: UserProfile) : ActionBarProvider {
    private val buttonClicks = PublishSubject.create<ActionBarProvider.ButtonClick>()

    override val onButtonClicked: Observable<ActionBarProvider.ButtonClick> = buttonClicks

    /**
     * With no app config, the setup gets a null top bar config and no extra buttons.
     */
    override val actionBarView: View = MTopBarViewBinding.inflate(LayoutInflater.from(context)).root.also { view ->
        setupTopBarInView(
            view = view,
            topBarConfig = userProfile.appConfig?.topBarConfig,
            buttons = emptyList(),
            titleMode = TopBarTitleMode.Back,
            onBackButtonClick = { buttonClicks.onNext(ActionBarProvider.ButtonClick.Back) },
        )
    }
}
