/*
 * Handles a WebView file-upload request: it keeps only the image and video accept types, then
 * opens a system chooser that offers content selection and, when a camera app resolves, a photo
 * capture into a new MediaStore entry. showMediaChooserIfSupported stores the filtered types and
 * the WebView callback in fields. Before Android R it may first ask for write permission, and the
 * permission result resumes through showMediaChooser. The activity result passes one Uri, or null,
 * to the stored callback and clears the shared state. Both launchers are registered during
 * construction, so the helper must be built while the fragment can still register for results.
 */
package fi.selbenix.maggio.library.ui

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

class WebViewMediaUploadHelper(fragment: Fragment) {

    private val webViewUploadSupportedMimeTypes = arrayOf(
        "image/",
        "video/",
    )

    /**
     * Set only after a successful filtering step and cleared by the activity result;
     * showMediaChooser does nothing while this is null.
     */
    private var filteredAcceptTypes: List<String>? = null
    private var photoUploadUri: Uri? = null
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    private val localeContext: LocaleContext = Provider.static.localeContext

    private val activityResultLauncher: ActivityResultLauncher<Intent> = fragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val uris = if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            // A null data intent falls back to the Uri pre-inserted by cameraIntent, if one was
            // created.
            if (data == null) {
                photoUploadUri?.let {
                    arrayOf(it)
                }
            } else {
                // A returned data string takes precedence; the photo Uri is used only when the
                // string is absent.
                data.dataString?.let { uri ->
                    arrayOf(Uri.parse(uri))
                } ?: photoUploadUri?.let {
                    arrayOf(it)
                }
            }
        } else {
            null
        }
        // Cancelled results deliver null, which tells WebView nothing was chosen. Clearing the
        // fields lets a later request start fresh.
        fileUploadCallback?.onReceiveValue(uris)
        fileUploadCallback = null
        filteredAcceptTypes = null
    }
    private val writePermissionLauncher: ActivityResultLauncher<String> = fragment.registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { isGranted ->
        val context = fragment.context ?: return@registerForActivityResult
        if (isGranted) {
            showMediaChooser(context)
        } else {
            Toast.makeText(
                context,
                localeContext.getString(R.string.ui_web_view_media_upload_permission_not_granted),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    private fun cameraIntent(context: Context): Intent? {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val componentName = takePictureIntent.resolveActivity(context.packageManager)
        return if (componentName == null) {
            null
        } else {
            // The empty MediaStore row is created before the chooser opens, so it exists even if
            // the user then picks a file instead.
            photoUploadUri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUploadUri)
            takePictureIntent
        }
    }

    private fun chooserIntent(cameraIntent: Intent?, contentSelectionIntent: Intent): Intent {
        val intent = Intent(Intent.ACTION_CHOOSER)
        intent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        intent.putExtra(Intent.EXTRA_TITLE, localeContext.getString(R.string.ui_web_view_media_upload))
        // The camera intent is offered as an extra entry beside the content apps, or not at all
        // when no camera app resolves.
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, if (cameraIntent == null) {
            emptyArray<Parcelable>()
        } else {
            arrayOf<Parcelable>(cameraIntent)
        })
        return intent
    }

    private fun contentSelectionIntent(acceptTypes: List<String>): Intent {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.setType(acceptTypes[0])
        if (acceptTypes.size > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
        }
        return intent
    }

    /**
     * Returns true only when a permission request was launched, meaning the chooser waits for
     * writePermissionLauncher. A false return means the caller should show it now; on R and later
     * it is always false.
     */
    private fun requestWritePermissionIfNeededAndContinue(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return false
        } else {
            val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
            return if (ContextCompat.checkSelfPermission(context, permission)
                != PackageManager.PERMISSION_GRANTED
            ) {
                writePermissionLauncher.launch(permission)
                true
            } else {
                false
            }
        }
    }

    private fun showMediaChooser(context: Context) {
        val acceptTypes = filteredAcceptTypes ?: return
        val cameraIntent = cameraIntent(context)
        val contentSelectionIntent = contentSelectionIntent(acceptTypes)
        val intent = chooserIntent(cameraIntent, contentSelectionIntent)
        activityResultLauncher.launch(intent)
    }

    fun showMediaChooserIfSupported(context: Context, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
        // Mark existing callback (if any) as canceled.
        fileUploadCallback?.onReceiveValue(null)
        fileUploadCallback = null

        val acceptTypes = fileChooserParams?.acceptTypes ?: return false

        // Filter accept types that are supported
        val filteredAcceptTypes: ArrayList<String> = ArrayList()
        for (acceptType in acceptTypes) {
            for (supportedType in webViewUploadSupportedMimeTypes) {
                if (acceptType.startsWith(supportedType)) {
                    filteredAcceptTypes.add(acceptType)
                    break
                }
            }
        }
        // Returning before the fields are set leaves the new callback unused and unanswered by
        // this helper.
        if (filteredAcceptTypes.isEmpty()) return false

        this.filteredAcceptTypes = filteredAcceptTypes
        fileUploadCallback = filePathCallback

        val requestedPermission = requestWritePermissionIfNeededAndContinue(context)
        if (!requestedPermission) {
            showMediaChooser(context)
        }

        // True is returned even while permission is pending; the callback is answered later from
        // the result launchers.
        return true
    }

}
