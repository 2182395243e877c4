/*
 * Splash screen that shows launch progress and then hands off to the library activity. It starts
 * that activity and finishes once the app state is Ok and no login is pending. onCreate picks a
 * custom or default layout and finishes early when launched over a running task. It then feeds
 * launch steps to the progress bar, and it may stop for a debug JWT alert or a missing SD card.
 * Otherwise it subscribes to app state and calls startLibraryActivity; onResume and the login
 * callback retry that call, and flags limit it to one start. One CompositeDisposable holds every
 * subscription.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.jakewharton.processphoenix.ProcessPhoenix;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.AppLaunchLogForwarder;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.AppUtils;
import fi.selbenix.maggio.library.DebugMode;
import fi.selbenix.maggio.library.LaunchCompletedSteps;
import fi.selbenix.maggio.library.LaunchError;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.StandaloneState;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.authentication.ExternalUrlLoginHandler;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.util.LocaleContext;
import io.reactivex.disposables.CompositeDisposable;

@SuppressLint("CustomSplashScreen")
public class LaunchActivity extends AppCompatActivity {

    private ProgressBar mLaunchProgressBar;
    private TextView mConnectionErrorLabel;
    private final LocaleContext mLocaleContext;
    private final StandaloneState mStandaloneState;
    private final UserProfile mUserProfile;
    private final AppLaunchLogForwarder mAppLaunchLogForwarder;
    private ExternalUrlLoginHandler mExternalUrlLoginHandler;
    private final CompositeDisposable mDisposeBag;
    /**
     * Set once the next activity is launched, so later retries from onResume, state updates or the
     * login callback do nothing.
     */
    private boolean mLibraryActivityStarted;
    /**
     * Set when the JWT or SD-card alert is shown; it blocks the start for the rest of this
     * activity's life.
     */
    private boolean mShouldNotStartApp;
    /**
     * True while checkLoginIntent reported a login intent; the handler's callback clears it and
     * retries the start.
     */
    private boolean mWaitForLogin;

    public LaunchActivity() {
        Provider provider = Provider.INSTANCE;
        this.mLocaleContext = provider.getStatic().getLocaleContext();
        this.mStandaloneState = provider.getStatic().getStandaloneState();
        this.mUserProfile = provider.getStatic().getUserProfile();
        this.mAppLaunchLogForwarder = provider.getStatic().getAppLaunchLogForwarder();
        this.mDisposeBag = new CompositeDisposable();
        this.mLibraryActivityStarted = false;
        this.mShouldNotStartApp = false;
        this.mWaitForLogin = false;
    }

    private void hideActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
    }

    /**
     * Updates are posted to the UI thread, and progress only moves forward: at progress 3, a step
     * value of 2 changes nothing.
     */
    private void onStepCompleted(int i) {
        boolean z = false;
        if (this.mLaunchProgressBar != null) {
            z = true;
        }
        Assertions.assertTrue(z);
        runOnUiThread(() -> {
            if (this.mLaunchProgressBar.getProgress() < i) {
                this.mLaunchProgressBar.setProgress(i, true);
            }
        });
    }

    public static void setStorageLocationToInternal(UserProfile userProfile, Activity activity) {
        SettingsPageInteractor.setStorageLocation(userProfile, StorageOption.INTERNAL, activity);
    }

    // True when the launcher starts this activity on top of an already running task.
    private boolean shouldPreventLibraryActivityStart() {
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            // Both the LAUNCHER category and the MAIN action must match, so other intents still
            // proceed on a non-root task.
            return intent.hasCategory("android.intent.category.LAUNCHER") && Intent.ACTION_MAIN.equals(action);
        }
        return false;
    }

    private static void showJwtReceivedAlert(Activity activity, LocaleContext localeContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(localeContext.getString(R.string.ui_jwt_received_alert_message));
        // Both the button and cancelling restart the app, so the dialog has no path that continues
        // the launch.
        DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> AppUtils.INSTANCE.restartApp(activity);
        builder.setPositiveButton(localeContext.getString(R.string.ui_jwt_received_alert_button), onClickListener);
        builder.setOnCancelListener(dialogInterface -> AppUtils.INSTANCE.restartApp(activity));
        builder.create().show();
    }

    private static void showStorageLocationChangeAlert(UserProfile userProfile, Activity activity, LocaleContext localeContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(localeContext.getString(R.string.ui_data_storage_missing_sd_alert_title));
        builder.setMessage(localeContext.getString(R.string.ui_data_storage_missing_sd_alert_message));
        // Confirming and cancelling both switch storage to internal.
        DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> setStorageLocationToInternal(userProfile, activity);
        builder.setPositiveButton(localeContext.getString(R.string.ui_neutral_button_title), onClickListener);
        builder.setOnCancelListener(dialogInterface -> setStorageLocationToInternal(userProfile, activity));
        builder.create().show();
    }

    private void startLibraryActivity() {
        // Guard order: a pending login first, then the once-only and blocked flags, then a fresh
        // read of the current state. A call made before the state reaches Ok is therefore a
        // harmless no-op.
        if (this.mWaitForLogin) {
            return;
        }
        if (!this.mLibraryActivityStarted && !this.mShouldNotStartApp) {
            Object value = this.mStandaloneState.getState().getValue();
            // The start is also skipped inside a ProcessPhoenix restart process.
            if ((value instanceof AppState.Ok) && !ProcessPhoenix.isPhoenixProcess(this)) {
                this.mLibraryActivityStarted = true;
                // Disposing before finish stops step and state callbacks from reaching the
                // finishing activity.
                this.mDisposeBag.dispose();
                startActivity(LaunchIntentHandlerKt.intentWithExtras(this, getIntent(), this.mUserProfile.getAppConfig()));
                finish();
            }
        }
    }

    public void onAppInitializationFailed(String str) {
        boolean z = false;
        if (this.mConnectionErrorLabel != null) {
            z = true;
        }
        Assertions.assertTrue(z);
        // A null error code falls back to LaunchError.UNKNOWN's code before it is formatted into
        // the label.
        if (str == null) {
            str = LaunchError.UNKNOWN.getCode();
        }
        this.mConnectionErrorLabel.setText(this.mLocaleContext.getString(R.string.ui_error_loading_app_data, str));
    }

    public void onAppReadyToLaunch() {
        // The intent is re-checked each time the state turns Ok, so a login intent defers the
        // start until the handler's callback runs.
        this.mWaitForLogin = this.mExternalUrlLoginHandler.checkLoginIntent(getIntent());
        startLibraryActivity();
    }

    public void onAppStateChanged(AppState appState) {
        if (appState instanceof AppState.Ok) {
            onAppReadyToLaunch();
        } else if (appState instanceof AppState.RecoverableError) {
            onAppInitializationFailed(((AppState.RecoverableError) appState).getErrorCode());
        } else {
            Log.debug("Ignoring state: " + appState);
        }
    }

    @Override
    @SuppressLint("DiscouragedApi")
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        int logoResource = 0;
        // A ProcessPhoenix process gets no layout or subscriptions, and startLibraryActivity
        // refuses there too, so onResume does nothing.
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return;
        }
        Resources resources = getResources();
        // getIdentifier returns 0 when no m_splash_screen_logo drawable exists in the app package,
        // which selects the default layout.
        logoResource = resources.getIdentifier("m_splash_screen_logo", "drawable", getPackageName());
        if (logoResource != 0) {
            setContentView(R.layout.m_custom_activity_launch);
            AppCompatImageView appCompatImageView = (AppCompatImageView) findViewById(R.id.m_splash_logo_image_view);
            View findViewById = findViewById(R.id.m_splash_background_view);
            Resources resources2 = getResources();
            // The background colour is optional; without that colour resource the layout's own
            // background stays.
            int identifier = resources2.getIdentifier("m_splash_screen_background_color", "color", getPackageName());
            if (identifier != 0) {
                findViewById.setBackgroundColor(ContextCompat.getColor(this, identifier));
            }
            appCompatImageView.setImageDrawable(ContextCompat.getDrawable(this, logoResource));
        } else {
            setContentView(R.layout.m_activity_launch);
        }
        // Checked after setContentView but before any subscription, so a duplicate launcher start
        // finishes without side effects.
        if (shouldPreventLibraryActivityStart()) {
            finish();
            return;
        }
        this.mConnectionErrorLabel = (TextView) findViewById(R.id.launch_activity_connection_error);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.launch_activity_progress_bar);
        this.mLaunchProgressBar = progressBar;
        // The maximum is the count of LaunchCompletedSteps entries, and step values are read on
        // that scale.
        progressBar.setMax(LaunchCompletedSteps.getEntries().size());
        this.mDisposeBag.add(this.mAppLaunchLogForwarder.getSteps().subscribe(this::onStepCompleted));
        hideActionBar();
        // Must exist before the state subscription, whose Ok branch calls checkLoginIntent on it.
        // The callback ignores loggedIn and retries the start either way.
        this.mExternalUrlLoginHandler = new ExternalUrlLoginHandler(this.mUserProfile, loggedIn -> {
            this.mWaitForLogin = false;
            startLibraryActivity();
            Log.info("start from external login");
            return null;
        });
        if (DebugMode.didReceiveJwt(AndroidVersionUtils.legacyPreferences(this), getIntent())) {
            this.mShouldNotStartApp = true;
            showJwtReceivedAlert(this, this.mLocaleContext);
            return;
        }
        // Only the value at creation is checked for SdCardMissing; onAppStateChanged logs and
        // ignores that state if it arrives later.
        Object value = this.mStandaloneState.getState().getValue();
        if (value instanceof AppState.SdCardMissing) {
            this.mShouldNotStartApp = true;
            showStorageLocationChangeAlert(this.mUserProfile, this, this.mLocaleContext);
            return;
        }
        // Whether or not the subscription delivers the current value at once, the explicit check
        // and start below cover an already Ok state. mLibraryActivityStarted prevents a second
        // start.
        this.mDisposeBag.add(this.mStandaloneState.getState().subscribe(this::onAppStateChanged));
        this.mWaitForLogin = this.mExternalUrlLoginHandler.checkLoginIntent(getIntent());
        startLibraryActivity();
    }

    @Override
    public void onDestroy() {
        // CompositeDisposable.dispose is idempotent, so disposing again after a start is harmless.
        this.mDisposeBag.dispose();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A finishing activity, such as one ended by the launcher check, makes no start attempt.
        if (isFinishing()) {
            return;
        }
        startLibraryActivity();
    }
}
