package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import fi.selbenix.maggio.library.standalone.R

/**
 * A class that can be used to hide the action bar and set default orientation support.
 * The default orientation support is set in `onCreate` and can be overwritten afterwards.
 */
abstract class OrientationControlActivity : AppCompatActivity() {
    /**
     * Return whether the app is being run on phone. The check is made based on the value in `@string/device_type`.
     *
     * @return `true` if the app is being run on phone, `false` otherwise
     */
    private fun isPhone(): Boolean =
        resources.getString(R.string.device_type) == "phone"

    /**
     * Leave the requested orientation unspecified, so that the system chooses the orientation.
     */
    fun enableFullOrientationSupport() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * Hide the action bar if it was actually setup.
     */
    fun hideActionBar() {
        supportActionBar?.hide()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDefaultOrientationSupport()
    }

    /**
     * Set default orientation support as the requested orientation. This is either locked at
     * portrait mode in case of a phone or is full orientation support otherwise.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    fun setDefaultOrientationSupport() {
        if (isPhone()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            enableFullOrientationSupport()
        }
    }
}
