/*
 * Hosts the library screen: it builds the controllers, paywall presenters and navigation for one
 * activity instance, then publishes them into the shared Provider so other code can reach them.
 * Static services are read in the constructor. Everything that needs a Context or a layout is
 * built in onCreate, which also starts a local HTTP server whose port the paywall presenters read.
 * onResume and onPostResume then show the modal privacy and welcome views, check for updates and
 * handle the launch intent. Universal links are parsed by a JavaScript-configured parser and sent
 * to tab, section, sign-in, paywall or edition callbacks. onDestroy tears these objects down and
 * clears the fields, so late callbacks that null-check them do nothing.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.lifecycle.LifecycleOwnerKt;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder;
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.Once;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.AsyncProvider;
import fi.selbenix.maggio.library.HelperProvider;
import fi.selbenix.maggio.library.InAppUpdater;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider;
import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.billing.PurchaseManagerFactory;
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer;
import fi.selbenix.maggio.library.billing.operations.IapRestorer;
import fi.selbenix.maggio.library.books.BooksGateway;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.io.model.InAppUpdateConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.news.ArticleContext;
import fi.selbenix.maggio.library.news.NewsArticleHttpServer;
import fi.selbenix.maggio.library.news.NewsArticleIdentification;
import fi.selbenix.maggio.library.news.NewsArticleOpenerController;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.news.NewsSectionOpener;
import fi.selbenix.maggio.library.news.NewsSectionOpenerController;
import fi.selbenix.maggio.library.news.NewsSectionOpenerFactory;
import fi.selbenix.maggio.library.news.PurchaseFlowType;
import fi.selbenix.maggio.library.news.PushNewsArticleProvider;
import fi.selbenix.maggio.library.news.SelectionItemAction;
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter;
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService;
import fi.selbenix.maggio.library.notifications.EditionBookmarkOpener;
import fi.selbenix.maggio.library.notifications.IntentChecker;
import fi.selbenix.maggio.library.notifications.NotificationsManager;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider;
import fi.selbenix.maggio.library.paywall.NewsPaywall;
import fi.selbenix.maggio.library.paywall.PaywallIapContext;
import fi.selbenix.maggio.library.paywall.PurchaseFlowInteractor;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterKt;
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter;
import fi.selbenix.maggio.library.reviews.ReviewPromptManager;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.alerts.StandaloneAlertPresenter;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.util.IUniversalLinkOpener;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.maggio.library.util.UniversalLinkAction;
import fi.selbenix.maggio.library.util.UniversalLinkOpener;
import fi.selbenix.maggio.library.util.UniversalLinkParser;
import fi.selbenix.maggio.library.util.UniversalLinkParserResult;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Serves as the library view activity, i.e. the view in whose fragment other views are displayed.
 */
public class LibraryActivity extends OrientationControlActivity implements IUniversalLinkOpener {
    /**
     * Built in onCreate and published to Provider, which lets the static goToTab reach it.
     * onDestroy calls onDestroyView on it and clears it.
     */
    private LibraryViewController mLibraryViewController;
    private RemoteDataUpdatingIndicatorController mRemoteDataUpdatingIndicatorController;
    private InAppUpdater mInAppUpdater;
    private AutomaticIapRestorer mAutomaticIapRestorer;
    private StandaloneAlertPresenter mStandaloneAlertPresenter;
    private FragmentPresenter mFragmentPresenter;
    private PushNewsArticleProvider mNewsArticleProvider;
    private NavigationCoordinator mNavigationCoordinator;
    /**
     * Started in onCreate before any presenter is built, because every paywall, welcome and
     * purchase-flow presenter is given its getListeningPort(). onDestroy stops it and sets it to
     * null.
     */
    private NewsArticleHttpServer mPaywallHttpServer;
    private NewsSectionOpenerFactory mNewsSectionOpenerFactory;
    /**
     * Read inside the PaywallIapContext purchase-result callback, which checks it for null before
     * forwarding the restore result.
     */
    @Nullable
    private SubscriptionRestoreUiNotifier mSubscriptionRestoreUiNotifier = null;

    /**
     * Async half of the Provider. onCreate finishes the activity at once if this is null, so later
     * code in onCreate can dereference it freely.
     */
    private final AsyncProvider mProvider;
    private final RemoteDataUpdateCoordinator mRemoteDataUpdateCoordinator;
    private final AssetPackProvider mAssetPackProvider;

    private final LocaleContext mLocaleContext;
    private final UserProfile mUserProfile;
    /**
     * Random per activity instance. It keys this instance's loggers in LibraryAnalytics, so
     * onDestroy removes only its own loggers and not those of another LibraryActivity instance.
     */
    private final UUID mActivityId;
    private final NotificationsManager mNotificationsManager;
    private final AssetPackHtmlProvider mAssetPackHtmlProvider;
    private final ScreenTracker mScreenTracker;
    @Nullable
    private PurchaseManager mPurchaseManager;

    /**
     * Holds the login-state and saved-articles subscriptions made in onCreate. It is disposed
     * first in onDestroy, so neither can fire into objects that are being torn down.
     */
    private final CompositeDisposable mDisposeBag = new CompositeDisposable();
    private final Once mTasksAfterCreation = new Once();

    /**
     * Pulls only context-free services from the Provider singleton. Anything that needs the
     * activity waits for onCreate.
     */
    public LibraryActivity() {
        final Provider provider = Provider.INSTANCE;
        mLocaleContext = provider.getStatic().getLocaleContext();
        mUserProfile = provider.getStatic().getUserProfile();
        mActivityId = UUID.randomUUID();
        mNotificationsManager = provider.getStatic().getNotificationsManager();
        mAssetPackHtmlProvider = provider.getStatic().getAssetPackHtmlProvider();
        mScreenTracker = provider.getStatic().getScreenTracker();
        mRemoteDataUpdateCoordinator = provider.getStatic().getRemoteDataUpdateCoordinator();
        mAssetPackProvider = provider.getStatic().getAssetPackProvider();

        // May be null. onCreate treats that case as unusable and finishes the activity.
        mProvider = provider.getAsync();
    }

    /**
     * Builds a remote article presenter only when the config, its newsConfig and the
     * remote-articles config are all present; otherwise IntentChecker receives null. The intent's
     * tab, section and asset targets are routed back through goToTab, openSectionUrl and
     * openAssetWebViewFragment.
     */
    private void checkForNotificationIntent(@Nullable AppConfig config) {
        NewsRemoteArticlePresenter remoteArticlePresenter = null;
        if (config != null && config.newsConfig != null && config.newsConfig.getRemoteArticlesConfig() != null) {
            remoteArticlePresenter = new NewsRemoteArticlePresenter(
                    config.newsConfig.getRemoteArticlesConfig(),
                    getLifecycleScope()
            );
        }

        final IntentChecker notificationIntentChecker = new IntentChecker(
                this,
                mNewsArticleProvider,
                mUserProfile,
                mNotificationsManager,
                LibraryActivity::goToTabFromNotification,
                this::openSectionFromNotification,
                remoteArticlePresenter,
                this::openAssetWebViewFromNotification
        );
        final Intent intent = getIntent();
        notificationIntentChecker.checkIntent(intent);
    }

    private void configureUI() {
        // Colors come from the user profile's UI configuration. The background color is resolved
        // for the current light or dark theme at call time, so it runs after setContentView in
        // onCreate.
        final ColorConfiguration colorsConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();

        final Window window = getWindow();
        UIUtils.setStatusBarColorFromAppconfig(window, mUserProfile);

        window.setBackgroundDrawable(new ColorDrawable(
                colorsConfiguration.getLibraryBackgroundColor().colorForCurrentTheme(this)));
    }

    private LifecycleCoroutineScope getLifecycleScope() {
        return LifecycleOwnerKt.getLifecycleScope(this);
    }

    /**
     * Static so that callers without a LibraryActivity reference can switch tabs. It waits on the
     * Provider's LibraryViewController Single, which onCreate feeds. On an error result the
     * controller argument is null, so no tab is shown, but the subscription is still disposed.
     */
    public static void goToTab(String id) {
        final CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(Provider.INSTANCE.getLibraryViewController().getSingle().subscribe((libraryViewController, throwable) -> {
            if (libraryViewController != null) {
                libraryViewController.showTab(id);
            }

            // One-shot subscription: dispose after the first result
            disposable.dispose();
        }));
    }

    /**
     * Adapts goToTab to the Unit-returning function type that IntentChecker expects. The null
     * return stands in for Unit.
     */
    private static Unit goToTabFromNotification(String tabId) {
        goToTab(tabId);
        return null;
    }

    /**
     * Notification-opened sections are reported with the UniversalLink navigation source, the same
     * as links tapped in the app.
     */
    private Unit openSectionFromNotification(UniversalLinkParserResult.SectionFrontUrl sectionFrontUrl) {
        openSectionUrl(sectionFrontUrl, NavigationSource.UniversalLink.INSTANCE);
        return null;
    }

    private Unit openAssetWebViewFromNotification(String assetPath) {
        openAssetWebViewFragment(assetPath);
        return null;
    }

    /**
     * Supplier for the paywall HTTP server. It is queried lazily, so it yields the current asset
     * pack's directory or null when no asset pack is loaded.
     */
    @Nullable
    private String assetsDirectory() {
        return mAssetPackProvider.getAssetPack() != null ? mAssetPackProvider.getAssetPack().getAssetsDir() : null;
    }

    /**
     * True when no automatic restorer exists or it is not currently restoring. PaywallIapContext
     * therefore allows a paywall-triggered restore only while no automatic restore is running.
     */
    private Boolean canRestorePaywallPurchases() {
        return  (mAutomaticIapRestorer == null || !mAutomaticIapRestorer.getRestoringPaywallPurchasesAutomatically());
    }

    /**
     * Tells the welcome view, if any, that purchases were restored. It then clears the callback on
     * the context, so it fires once per time it is set.
     */
    private static Unit restoreSubscriptionCallback(@Nullable WelcomeViewPresenter welcomeViewPresenter,
                                                    PaywallIapContext paywallIapContext) {
        if (welcomeViewPresenter != null) {
            welcomeViewPresenter.notifyOnRestoredPurchases();
        }
        paywallIapContext.setRestoredActiveSubscriptionCallback(null);
        return null;
    }

    /**
     * No-op completion passed to opportuneTimeToDisplayWelcomeView on each login-state emission.
     */
    private static Unit emptyUnitCallback() {
        return null;
    }

    /**
     * No-op completion for showModalWelcomeViewIfNeeded once the privacy policy step finishes.
     */
    private static Unit nullUnitCallback() {
        return null;
    }

    private static Unit goToTabFromUniversalLink(String tabId) {
        goToTab(tabId);
        return null;
    }

    private Unit openAssetWebViewFromUniversalLink(String assetPath) {
        openAssetWebViewFragment(assetPath);
        return null;
    }

    /**
     * Becomes a no-op after onDestroy has cleared the coordinator.
     */
    private Unit showIapPaywallFromLink(Map<String, String> parameters) {
        if (mNavigationCoordinator != null) {
            mNavigationCoordinator.showIapPaywallView(parameters);
        }
        return null;
    }

    /**
     * Silently ignored when the fragment presenter is absent, that is before onCreate builds it or
     * after onDestroy clears it.
     */
    private void openAssetWebViewFragment(String assetPath) {
        if (mFragmentPresenter == null) {
            return;
        }
        final AssetWebViewFragment assetWebViewFragment = AssetWebViewFragment.Companion.create(assetPath);
        mFragmentPresenter.presentFragment(assetWebViewFragment, "section asset");
    }

    /**
     * Returns early on three cases: no URL, no section opener factory (only built when the app
     * config has a newsConfig), or a factory that yields no opener. Any of these drops the request
     * without feedback.
     */
    private void openSectionUrl(@Nullable UniversalLinkParserResult.SectionFrontUrl sectionFrontUrl, NavigationSource navigationSource) {
        if (sectionFrontUrl == null) {
            return;
        }

        if (mNewsSectionOpenerFactory == null) {
            return;
        }

        final NewsSectionOpener sectionOpener = mNewsSectionOpenerFactory.newSectionOpener();
        if (sectionOpener == null) {
            return;
        }

        sectionOpener.openSection(sectionFrontUrl, navigationSource);
    }

    /**
     * Shows the privacy policy modal first and the welcome view only in its completion. The
     * coordinator is checked again inside the callback because the callback may run after
     * onDestroy has cleared it. Runs from both onCreate and onResume, leaving the "if needed"
     * decision to the coordinator.
     */
    private void showInitialViewsFromNavigation() {
        if (mNavigationCoordinator == null) {
            return;
        }

        mNavigationCoordinator.showModalPrivacyPolicyFragmentIfNeeded(() -> {
            if (mNavigationCoordinator == null) {
                return null;
            }

            mNavigationCoordinator.showModalWelcomeViewIfNeeded(LibraryActivity::nullUnitCallback);

            return null;
        });
    }

    /**
     * Returns false when the app config, newsConfig or parser script is missing. Otherwise a fresh
     * parser is built per call and invalidated in finally, even when parse throws. Any result
     * other than None counts as a universal link, for example a section front URL gives true.
     */
    @Override
    public boolean isUniversalLink(String link) {
        final AppConfig appConfig = mUserProfile.getAppConfig();
        if (appConfig == null) {
            return false;
        }

        final NewsConfig newsConfig = appConfig.newsConfig;
        if (newsConfig == null) {
            return false;
        }

        final String universalLinkParserJs = newsConfig.getUniversalLinkParserJs();
        if (universalLinkParserJs == null) {
            return false;
        }

        final UniversalLinkParser universalLinkParser = new UniversalLinkParser(universalLinkParserJs);
        try {
            final UniversalLinkParserResult result = universalLinkParser.parse(link);
            return !(result instanceof UniversalLinkParserResult.None);
        } finally {
            universalLinkParser.invalidate();
        }
    }

    /**
     * Marks the screen as the front section again before the superclass forwards the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mScreenTracker.currentScreenChanged("ReturnToFrontSection");
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        // The books library gets the first chance to consume back presses. Only when it is absent
        // or declines does the default back behaviour run.
        final BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
        if (bookLibraryController != null && bookLibraryController.handleBackPressed()) {
            Log.debug("Books intercepted back button press");
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        Log.verbose("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the whole screen in a fixed order: loggers and Provider scopes first, then the
     * layout, then the paywall server, purchase manager and presenters, then tabs and navigation.
     * Later steps depend on objects made by earlier ones.
     */
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        // Runs before super.onCreate, ahead of any layout or controller setup.
        ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);

        // Saved state is not restored; everything is rebuilt
        super.onCreate(null);

        hideActionBar();

        if (mProvider == null) {
            finish();

            return;
        }

        // Covers any earlier step that has already called finish, so no controllers are built for
        // an activity that is going away.
        if (isFinishing()) {
            return;
        }

        final LifecycleCoroutineScope lifecycleScope = getLifecycleScope();
        mStandaloneAlertPresenter = new StandaloneAlertPresenter(this, lifecycleScope);

        // Activity loggers
        final List<LibraryEventLogger> loggers = mProvider.getActivityLoggersCreator().createExternalLoggers(this, mProvider.getAnalyticsContextUpdater());
        // Keyed by mActivityId so that onDestroy can remove exactly these loggers.
        LibraryAnalytics.INSTANCE.setActivityLoggers(mActivityId, loggers);

        // Update activity-scoped values in the provider
        final Provider provider = Provider.INSTANCE;
        // Each update is keyed by this activity as owner, making it the current universal link
        // opener, activity scope, UI context and ad context holder.
        provider.getUniversalLinkOpener().update(this, this);
        provider.getActivityScope().update(this, getLifecycleScope());
        provider.getUiContext().update(this, this);
        mProvider.getAdViewProviderRegistry().updateContext(this, this);

        final AppConfig appConfig = mUserProfile.getAppConfig();

        // Must come before the findViewById calls below, which resolve views from this layout.
        setContentView(R.layout.m_activity_library);

        final SwipeRefreshLayout remoteDataLoadingIndicator = findViewById(R.id.m_remote_data_loading_indicator);
        mRemoteDataUpdatingIndicatorController = new RemoteDataUpdatingIndicatorController(remoteDataLoadingIndicator, this, mRemoteDataUpdateCoordinator);
        // Registered as a coordinator listener so the swipe indicator follows remote data updates.
        // onDestroy removes it again.
        mRemoteDataUpdateCoordinator.addListener(mRemoteDataUpdatingIndicatorController);

        configureUI();

        final ViewGroup fragmentContainer = findViewById(R.id.m_library_fragment_container);

        mFragmentPresenter = new FragmentPresenter(R.id.m_library_fragment_container, fragmentContainer, getSupportFragmentManager());

        // Consent UI is presented through the same fragment presenter and container as other modal
        // fragments.
        CmpPresentationHelperHolder.INSTANCE.setPresentationHelper(mFragmentPresenter);

        final NewsPaywall paywall = mProvider.getPaywall();

        // In-App Updater
        if (appConfig != null) {
            final InAppUpdateConfig inAppUpdateConfig = appConfig.inAppUpdateConfig;
            if (inAppUpdateConfig != null) {
                mInAppUpdater = new InAppUpdater(this, inAppUpdateConfig, fragmentContainer, mLocaleContext);
            }
        }

        // The restorer must exist before the notifier, which wraps it, and before
        // canRestorePaywallPurchases consults it.
        mAutomaticIapRestorer = new AutomaticIapRestorer();
        mSubscriptionRestoreUiNotifier = new SubscriptionRestoreUiNotifier(mAutomaticIapRestorer);

        // Created even when the app config has no paywall
        mPaywallHttpServer = new NewsArticleHttpServer(this::assetsDirectory, () -> mProvider.getNewsFeedProviderFactory().getMraidFileProvider().invoke(), Executors.newSingleThreadScheduledExecutor(), ExecutorPool.INSTANCE.getCpuExecutor(), 0);
        mPaywallHttpServer.start();

        // The first lambda gates restores through canRestorePaywallPurchases. The second forwards
        // each restore result to the UI notifier, which decides whether the user should be told.
        final PaywallIapContext paywallIapContext = new PaywallIapContext(this::canRestorePaywallPurchases, (inAppPurchaseDescriptions, iapSuccess) -> {
            if (mSubscriptionRestoreUiNotifier != null) {
                mSubscriptionRestoreUiNotifier.notifyUserIfNeeded(inAppPurchaseDescriptions, iapSuccess);
            }
            return null;
        });

        final PurchaseManagerFactory purchaseManagerFactory = mProvider.getPurchaseManagerFactory();
        if (purchaseManagerFactory != null) {
            mPurchaseManager = purchaseManagerFactory.create(this, paywallIapContext);
        }

        // Starts the automatic restore only when a purchase manager was actually created.
        if (mAutomaticIapRestorer != null && mPurchaseManager != null) {
            mAutomaticIapRestorer.restorePaywallPurchases(mPurchaseManager);
        }

        // Registers a restorer with the real purchase manager. The else branch below overwrites it
        // with a disabled restorer when the paywall or asset pack is missing, so this order
        // matters.
        provider.getIapRestorer().update(this, new IapRestorer(true, mPurchaseManager));

        final WelcomeViewPresenter welcomeViewPresenter;
        // The welcome view is built only when the config has show-on-launch configurations.
        // Otherwise every later welcome step is skipped.
        if (appConfig != null && appConfig.showOnLaunchConfigurations != null) {
            welcomeViewPresenter = new WelcomeViewPresenter(mPaywallHttpServer.getListeningPort(), mAssetPackHtmlProvider, fragmentContainer, WelcomeViewPresenter.Companion.preferences(this), AndroidVersionUtils.legacyPreferences(this), mPurchaseManager, paywallIapContext, paywall, mUserProfile, getLifecycleScope());
        } else {
            welcomeViewPresenter = null;
        }
        // Set only after welcomeViewPresenter is fixed, so the callback captures the final value,
        // null or not.
        paywallIapContext.setRestoredActiveSubscriptionCallback(() -> {
            return restoreSubscriptionCallback(welcomeViewPresenter, paywallIapContext);
        });
        final PurchaseFlowViewPresenter newspaperSignInViewPresenter;
        final PurchaseFlowViewPresenter newspaperRegisterViewPresenter;
        final PurchaseFlowViewPresenter editionPaywallViewPresenter;
        final PurchaseFlowViewPresenter newspaperPaywallViewPresenter;
        final PurchaseFlowViewPresenterFactory purchaseFlowViewPresenterFactory;
        // All webview purchase flows need both a paywall and an asset pack. Without them every
        // presenter and the factory stay null and IAP restoring is registered as disabled.
        if (paywall != null && mAssetPackHtmlProvider.getHasAssetPack()) {
            // Init login webview presenter
            newspaperSignInViewPresenter = new PurchaseFlowViewPresenter(mPaywallHttpServer.getListeningPort(), mAssetPackHtmlProvider, AssetPackHtmlFile.SignInScreen.INSTANCE,  fragmentContainer, paywall, paywallIapContext, PurchaseFlowViewPresenterKt.legacyAccessInformation(), getLifecycleScope(), "");
            newspaperSignInViewPresenter.setListener(new PurchaseFlowInteractor(newspaperSignInViewPresenter, mPurchaseManager, paywallIapContext, null));
            // Init register webview presenter
            newspaperRegisterViewPresenter = new PurchaseFlowViewPresenter(mPaywallHttpServer.getListeningPort(), mAssetPackHtmlProvider, AssetPackHtmlFile.Register.INSTANCE, fragmentContainer, paywall, paywallIapContext, PurchaseFlowViewPresenterKt.legacyAccessInformation(), getLifecycleScope(), "");
            newspaperRegisterViewPresenter.setListener(new PurchaseFlowInteractor(newspaperRegisterViewPresenter, mPurchaseManager, paywallIapContext, null));
            // Init edition paywall webview presenter
            if (appConfig != null && appConfig.getEditionsIssueMetadataUrl() != null) {
                // The edition paywall exists only when the config has an editions issue metadata
                // URL.
                editionPaywallViewPresenter = new PurchaseFlowViewPresenter(mPaywallHttpServer.getListeningPort(), mAssetPackHtmlProvider, AssetPackHtmlFile.PaywallScreen.INSTANCE, fragmentContainer, paywall, paywallIapContext, Single.just("unknown"), getLifecycleScope(), "");
                editionPaywallViewPresenter.setListener(new PurchaseFlowInteractor(editionPaywallViewPresenter, mPurchaseManager, paywallIapContext, null));
            } else {
                editionPaywallViewPresenter = null;
            }
            // Init paywall webview presenter
            newspaperPaywallViewPresenter = new PurchaseFlowViewPresenter(mPaywallHttpServer.getListeningPort(), mAssetPackHtmlProvider, AssetPackHtmlFile.PaywallScreen.INSTANCE, fragmentContainer, paywall, paywallIapContext, Single.just("unknown"), getLifecycleScope(), PurchaseFlowType.PURCHASE.getValue());
            newspaperPaywallViewPresenter.setListener(new PurchaseFlowInteractor(newspaperPaywallViewPresenter, mPurchaseManager, paywallIapContext, null));
            // Purchase flow factory
            purchaseFlowViewPresenterFactory = new PurchaseFlowViewPresenterFactory(mPaywallHttpServer.getListeningPort(), mAssetPackHtmlProvider, fragmentContainer, paywall, paywallIapContext, Single.just("unknown"), mPurchaseManager);
            // Published so that other components can open purchase flows for this activity.
            provider.getPurchaseFlowViewPresenterFactory().update(this, purchaseFlowViewPresenterFactory);
        } else {
            provider.getIapRestorer().update(this, new IapRestorer(false, null));
            newspaperSignInViewPresenter = null;
            newspaperRegisterViewPresenter = null;
            editionPaywallViewPresenter = null;
            newspaperPaywallViewPresenter = null;
            purchaseFlowViewPresenterFactory = null;
        }

        final ReviewPromptManager reviewPromptManager = mProvider.getReviewPromptManager();
        if (reviewPromptManager != null) {
            reviewPromptManager.opportunityToDisplayPrompt(this);
        }
        // Tab groups stay null when absent, while tab configurations default to an empty list.
        // Arrays.asList gives fixed-size views over the config arrays.
        List<TabGroupConfig> tabGroupConfigList = null;
        if (appConfig != null && appConfig.tabGroups != null) {
            tabGroupConfigList = Arrays.asList(appConfig.tabGroups);
        }
        List<TabConfiguration> tabConfigurationList = new ArrayList<>();
        if (appConfig != null && appConfig.tabConfigurations != null) {
            tabConfigurationList = Arrays.asList(appConfig.tabConfigurations);
        }
        // Uses the profile's tab configurations filtered by tab groups. When none exist,
        // mNewsArticleProvider stays null and is passed as null to IntentChecker and
        // UniversalLinkOpener.
        TabConfiguration[] tabConfigurations = mUserProfile.getTabConfigurationsFilteredWithTabGroups();
        if (tabConfigurations != null) {
            mNewsArticleProvider = new PushNewsArticleProvider(tabConfigurations);
        }

        //create and register the newsArticleOpenerController with the provider
        //so that it can be passed into any subscribers when they ask for one
        if (appConfig != null && appConfig.newsConfig!= null) {
            final NewsArticleOpenerController newsArticleOpenerController = new NewsArticleOpenerController(this, mUserProfile, getLifecycleScope());
            provider.getNewsArticleOpenerFactory().update(this, newsArticleOpenerController);
            // The section opener factory exists only when a newsConfig is present, which is why
            // openSectionUrl guards for null.
            mNewsSectionOpenerFactory = new NewsSectionOpenerController(appConfig.newsConfig.getSectionBaseUrl());
        }

        PrivacyPolicyPresenterInterface privacyPolicyPresenter = PrivacyPolicyPresenterFactory.INSTANCE.privacyPolicyPresenter(mFragmentPresenter, appConfig);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        BottomNavigationView bottomNavigationView = findViewById(R.id.m_bottom_navigation_bar);
        // Falls back to the default tab bar configuration when there is no app config or it lacks
        // one.
        BottomTabBarConfiguration bottomTabBarConfiguration = appConfig != null ? appConfig.bottomTabBarConfiguration : null;
        if (bottomTabBarConfiguration == null) {
            bottomTabBarConfiguration = BottomTabBarConfiguration.Companion.defaultConfig();
        }

        boolean containsIssues = appConfig != null && appConfig.containsIssues();
        mLibraryViewController = new LibraryViewController(this, fragmentManager, bottomNavigationView,
                bottomTabBarConfiguration, tabConfigurationList, tabGroupConfigList, containsIssues);
        // Publishing here resolves any pending goToTab subscriptions.
        provider.getLibraryViewController().update(this, mLibraryViewController);
        // Gathers all presenters, any of which may be null, into one coordinator that owns the
        // order of modal views.
        mNavigationCoordinator = new NavigationCoordinator(
                privacyPolicyPresenter,
                welcomeViewPresenter,
                newspaperSignInViewPresenter,
                newspaperRegisterViewPresenter,
                editionPaywallViewPresenter,
                newspaperPaywallViewPresenter,
                purchaseFlowViewPresenterFactory,
                mFragmentPresenter,
                mUserProfile,
                mProvider.getOauth2LoginManager(),
                this,
                getLifecycleScope()
        );
        provider.getNavigationCoordinator().update(this, mNavigationCoordinator);
        // Needs the coordinator above, so it must stay after its construction.
        showInitialViewsFromNavigation();

        provider.getFragmentPresenter().update(this, mFragmentPresenter);

        if (welcomeViewPresenter != null) {
            WelcomeViewPresenter finalWelcomeViewPresenter = welcomeViewPresenter;
            // On every login-state emission the welcome view gets a chance to appear.
            mDisposeBag.add(mProvider.getLoginStateProvider().getLoginState().subscribe((loginState) -> finalWelcomeViewPresenter.opportuneTimeToDisplayWelcomeView(LibraryActivity::emptyUnitCallback)));
        }

        final SavedArticlesService savedArticlesService = mProvider.getSavedArticlesService();
        if (savedArticlesService != null) {
            // The emitted value is ignored. Each emission opens the sign-in modal with no
            // parameters, unless the coordinator is already gone.
            final Disposable disposable = savedArticlesService.getLoginRequired().subscribe((whenToShow) -> {
                if (mNavigationCoordinator != null) {
                    mNavigationCoordinator.showModalSignInView(new HashMap<>());
                }
            });
            mDisposeBag.add(disposable);
        }
        mNotificationsManager.requestNotificationPermissionIfNeeded(this);
    }

    /**
     * Disposes subscriptions first, then releases each owned object and nulls its field. Callbacks
     * that check these fields then turn into no-ops. Each step is guarded because onCreate may
     * have returned early before creating them.
     */
    @Override
    public void onDestroy() {
        mDisposeBag.dispose();
        LibraryAnalytics.INSTANCE.removeActivityLoggers(mActivityId);

        if (mPurchaseManager != null) {
            mPurchaseManager.dispose();
            mPurchaseManager = null;
        }

        if (mPaywallHttpServer != null) {
            mPaywallHttpServer.stop();
            mPaywallHttpServer = null;
        }

        if (mInAppUpdater != null) {
            mInAppUpdater.onDestroy();
            mInAppUpdater = null;
        }

        if (mProvider != null) {
            // Detaches this activity from the ad registry, undoing the updateContext call in
            // onCreate.
            mProvider.getAdViewProviderRegistry().updateContext(this, null);
        }

        if (mLibraryViewController != null) {
            mLibraryViewController.onDestroyView();
            mLibraryViewController = null;
        }

        if (mFragmentPresenter != null) {
            mFragmentPresenter.invalidate();
            mFragmentPresenter = null;
        }

        if (mNavigationCoordinator != null) {
            mNavigationCoordinator.invalidate();
            mNavigationCoordinator = null;
        }

        if (mRemoteDataUpdatingIndicatorController != null) {
            // Must be removed from the shared coordinator, which outlives this activity.
            mRemoteDataUpdateCoordinator.removeListener(mRemoteDataUpdatingIndicatorController);
            mRemoteDataUpdatingIndicatorController = null;
        }

        final BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
        if (bookLibraryController != null) {
            bookLibraryController.onDestroyView(this);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isFinishing()) {
            return;
        }

        // Records once, in a shared flag, that the main activity has been shown.
        final HelperProvider helperProvider = HelperProvider.INSTANCE;
        if (!helperProvider.getMainActivityShown().isSet()) {
            helperProvider.getMainActivityShown().set(true);
        }

        if (mStandaloneAlertPresenter != null) {
            mStandaloneAlertPresenter.showAppConfigAlertIfNeeded(mUserProfile);
        }
        showInitialViewsFromNavigation();

        // Null when the config has no in-app update section, in which case no check runs.
        if (mInAppUpdater != null) {
            mInAppUpdater.checkForUpdates();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The launch intent is checked only once per activity instance, once the tab fragments have resumed
        if (!isFinishing()) mTasksAfterCreation.run(() -> checkForNotificationIntent(mUserProfile.getAppConfig()));
    }

    // State is not saved; onCreate rebuilds everything from scratch
    @Override
    @SuppressLint("MissingSuperCall")
    public void onSaveInstanceState(final Bundle outState) {
    }

    /**
     * Returns NOT_HANDLED and reports false to analytics when the config, newsConfig or parser
     * script is missing. Otherwise it builds a single-use UniversalLinkOpener wired to this
     * activity's navigation callbacks and maps its action to a SelectionItemAction.
     */
    @Override
    public SelectionItemAction tryToOpenUniversalLink(String url, NavigationSource source, NewsArticleIdentification articleIdentification, Function1<? super Boolean, Unit> notifyAnalyticsManager) {
        final AppConfig appConfig = mUserProfile.getAppConfig();
        if (appConfig == null) {
            notifyAnalyticsManager.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }

        final NewsConfig newsConfig = appConfig.newsConfig;
        if (newsConfig == null) {
            notifyAnalyticsManager.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }

        final String universalLinkParserJs = newsConfig.getUniversalLinkParserJs();
        if (universalLinkParserJs == null) {
            notifyAnalyticsManager.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }

        // Passed to the opener only when the news config defines remote articles.
        NewsRemoteArticlePresenter remoteArticlePresenter = null;
        if (newsConfig.getRemoteArticlesConfig() != null) {
            remoteArticlePresenter = new NewsRemoteArticlePresenter(
                    newsConfig.getRemoteArticlesConfig(),
                    getLifecycleScope()
            );
        }

        // Null when no article identification is given. Sign-in and register views then receive no
        // originating article.
        final ArticleContext articleContext;
        if (articleIdentification == null) {
            articleContext = null;
        } else {
            articleContext = new ArticleContext(articleIdentification, source);
        }

        // A fresh bookmark opener per call handles links that resolve to an edition.
        final EditionBookmarkOpener editionBookmarkOpener = new EditionBookmarkOpener();

        final UniversalLinkOpener universalLinkOpener = new UniversalLinkOpener(
                universalLinkParserJs,
                this,
                mNewsArticleProvider,
                mUserProfile,
                LibraryActivity::goToTabFromUniversalLink,
                sectionFrontUrl -> {
                    openSectionUrl(sectionFrontUrl, source);
                    return null;
                },
                (Map<String, String> parameters) -> {
                    if (mNavigationCoordinator != null) {
                        mNavigationCoordinator.showModalSignInView(parameters, articleContext);
                    }
                    return null;
                },
                (Map<String, String> parameters) -> {
                    if (mNavigationCoordinator != null) {
                        mNavigationCoordinator.showModalRegisterUserView(parameters, articleContext);
                    }
                    return null;
                },
                this::showIapPaywallFromLink,
                (editionOpeningInfo) -> {
                    editionBookmarkOpener.openIssue(editionOpeningInfo);
                    return null;
                },
                this::openAssetWebViewFromUniversalLink,
                remoteArticlePresenter
        );
        // The opener is invalidated right after its single use, because a new one is built on each
        // call.
        final UniversalLinkAction universalLinkAction = universalLinkOpener.tryToOpenUniversalLink(url, source, notifyAnalyticsManager);
        universalLinkOpener.invalidate();

        // Maps link outcomes to list-selection results. For example, SIGN_IN maps to
        // NAVIGATION_HANDLED, while EDITION_PRESENTED maps to PRESENTED.
        SelectionItemAction selectionItemAction;
        switch (universalLinkAction) {
            case ARTICLE_PRESENTED:
            case EDITION_PRESENTED:
                selectionItemAction = SelectionItemAction.PRESENTED;
                break;
            case SECTION_NAVIGATION:
            case SIGN_IN:
            case REGISTER_USER:
            case PURCHASE_FLOW:
                selectionItemAction = SelectionItemAction.NAVIGATION_HANDLED;
                break;
            case NOT_HANDLED:
                selectionItemAction = SelectionItemAction.NOT_HANDLED;
                break;
            default:
                // Reached only for a UniversalLinkAction constant not listed above.
                throw new IncompatibleClassChangeError();
        }
        return selectionItemAction;
    }
}
