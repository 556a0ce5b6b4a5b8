/*
 * Adds behaviour to MainActivity through extension functions. init wires up the view model,
 * layout, status bar scrim, back handling and result launchers, then reacts to view model events.
 * A page's file request arrives as a ShowFileChooser event. Its callback is stored, passes through
 * the permission check, an optional trip to Settings and the chooser, and is answered with the
 * picked URI or null. Per-activity state, such as that callback and the launchers, lives in a weak
 * map keyed by the activity, while checkDomains picks a domain off the main thread before loading
 * the page.
 */
package com.eg.appshell

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.eg.appshell.databinding.ActivityMainBinding
import com.eg.appshell.retrofit.getTheFastestDomain
import com.eg.appshell.utils.AppUtils
import com.eg.appshell.utils.MonitorUtils
import com.eg.appshell.views.InternalDialog
import com.eg.appshell.views.logview.LogManager
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sets the status bar background color.
 * A scrim view sized to the status bar inset is placed on top of the decor view.
 * Below Android 15 (API 35), the statusBarColor property is also set directly.
 * @param color The desired background color for the status bar.
 */
fun MainActivity.applyStatusBarScrim(@ColorInt color: Int, forceLightStatusBarIcons: Boolean? = null) {
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        // Below API 35 the content is laid out behind the status bar, so the scrim added below is
        // what gives that area its color.
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
    // isAppearanceLightStatusBars set to true means dark icons. With null the color decides: white
    // has luminance 1.0, above 0.5, so the icons turn dark, while Color.TRANSPARENT reads as black
    // with luminance 0, so the icons stay light. true forces light icons and false forces dark
    // ones.
    windowInsetsController.isAppearanceLightStatusBars = when (forceLightStatusBarIcons) {
        null -> ColorUtils.calculateLuminance(color) > 0.5
        true -> false
        false -> true
    }

    val decorView = window.decorView as ViewGroup
    // The tag lets repeated calls find and recolor the one scrim view instead of stacking new ones
    // on the decor view.
    val statusBarScrimTag = "status_bar_scrim_view"

    // Get the existing view or create it if it's the first time.
    val statusBarScrim: View = decorView.findViewWithTag(statusBarScrimTag) ?: run {
        // This block runs only once.
        val view = View(this).apply {
            tag = statusBarScrimTag // Store the tag inside the run block.
        }
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            0, // Start with height 0.
            Gravity.TOP
        )
        // The height stays 0 until the insets listener below runs, so the scrim takes no space
        // before the first inset pass.
        decorView.addView(view, params)
        view
    }
    statusBarScrim.setBackgroundColor(color)
    // This listener replaces any earlier one on the decor view. It resizes the scrim to the
    // current status bar height on every inset change and returns the insets unchanged so child
    // views still receive them.
    ViewCompat.setOnApplyWindowInsetsListener(decorView) { _, insets ->
        val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        val lp = statusBarScrim.layoutParams
        lp.height = statusBarHeight
        statusBarScrim.layoutParams = lp
        insets
    }
    // Asks for a fresh inset pass so the scrim gets its height now rather than on the next layout
    // change.
    ViewCompat.requestApplyInsets(decorView)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        window.statusBarColor = color
    }
}


/**
 * get permissions
 */
fun getPermissions(): Array<String> {
    // Returns a new array on each call. INTERNET, ACCESS_NETWORK_STATE and ACCESS_WIFI_STATE are
    // install-time permissions, so the check below counts them as granted when they are declared
    // in the manifest.
    val perms = mutableListOf<String>()
    perms.add(Manifest.permission.INTERNET)
    perms.add(Manifest.permission.ACCESS_NETWORK_STATE)
    perms.add(Manifest.permission.ACCESS_WIFI_STATE)
    perms.add(Manifest.permission.CAMERA)
    perms.add(Manifest.permission.RECORD_AUDIO)
    // SD Card
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Android 13+
        perms.add(Manifest.permission.READ_MEDIA_AUDIO)
        perms.add(Manifest.permission.READ_MEDIA_VIDEO)
        perms.add(Manifest.permission.READ_MEDIA_IMAGES)
        perms.add(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        // Android 12 and lower use this storage pair instead of the per-media and notification
        // permissions.
        perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        perms.add(Manifest.permission.READ_EXTERNAL_STORAGE)
    }
    return perms.toTypedArray()
}

/**
 * Checks if all required permissions have been granted.
 * @return `true` if all permissions are granted, `false` otherwise.
 */
fun MainActivity.arePermissionsGranted(): Boolean {
    for (per in getPermissions()) {
        // Stops at the first missing permission, so only that one is logged; the order of the
        // array decides which one.
        val isGranted = ContextCompat.checkSelfPermission(this, per) == PackageManager.PERMISSION_GRANTED
        if (!isGranted) {
            LogManager.e(TAG, "$per 尚未获取")
            return false
        }
    }
    return true
}

/**
 * Displays a dialog to the user, guiding them to the app's settings page
 * to manually enable permissions.
 * This is typically shown after a user has denied a permission request.
 */
fun MainActivity.showPermissionSettingsDialog() {
    // Both Cancel, through dialog.cancel(), and dismissing with back or an outside touch reach the
    // cancel listener, which answers the pending file request with null and clears it.
    AlertDialog.Builder(this)
        .setTitle("Permission Required")
        .setMessage("Message: This app needs additional permissions to work properly. Please enable them in Settings.")
        .setPositiveButton("Open Settings") { _, _ ->
            // Launch an intent to open the app's detailed settings page.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // The package URI points the settings screen at this app's own details page.
                data = Uri.fromParts("package", this@showPermissionSettingsDialog.packageName, null)
            }
            // The result of the settings screen comes back to getPermissionSettingLauncher, which
            // checks the permissions again.
            getPermissionSettingLauncher().launch(intent)
        }
        .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
        .setOnCancelListener { mFilePathCallback?.onReceiveValue(null); mFilePathCallback = null }
        .show()
}

fun MainActivity.checkDomains(domains: List<String>, loadUrl: Boolean = true) {
    // Keep only the query part of the configured host; it is appended to the fastest domain.
    var host = getString(R.string.host)
    // From a value such as "page?id=7", host becomes "?id=7", which is why the later "&ts=" can
    // append to it as one more query parameter.
    host = host.substring(host.indexOf("?"))
    lifecycleScope.launch {
        try {
            // mURL and the saved preference are both set on an IO thread.
            withContext(Dispatchers.IO) {
                mURL = getTheFastestDomain(domains) + host
                AppUtils.saveUrlToPreferences(baseContext, mURL)
            }
        } finally {
            // finally runs whether the lookup succeeded, failed or was cancelled; on failure mURL
            // keeps its earlier value, and that value is what gets loaded.
            if (loadUrl) {
                // The current time in milliseconds makes the URL of each load differ from the
                // last.
                mURL = "$mURL&ts=${System.currentTimeMillis()}"
                LogManager.e(TAG, "finally:$mURL")
                requestForWebview()
            }
        }
    }
}

fun MainActivity.showFilePicker() {
    // Create a separate intent for the camera to insert the path into the chooser
    var takePictureIntent: Intent? = null
    // When no image file can be created, no camera entry is offered.
    AppUtils.createImageFile()?.let { photoFile ->
        mCameraPhotoPath = "file:" + photoFile.absolutePath
        // The camera intent is kept only when some installed app can handle it.
        takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra("PhotoPath", mCameraPhotoPath)
            // The camera writes the photo to this file and returns no data URI, so the result
            // handler falls back to the stored mCameraPhotoPath.
            putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
        }.takeIf { it.resolveActivity(packageManager) != null }
    }

    // Intent for content selection
    val fileSelectionIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "*/*"
        // The wildcard type combined with EXTRA_MIME_TYPES limits the picker to images and videos.
        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
    }

    val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
        putExtra(Intent.EXTRA_TITLE, "File Chooser")
        putExtra(Intent.EXTRA_INTENT, fileSelectionIntent)
        // The camera intent, if any, is shown beside the content pickers; listOfNotNull gives an
        // empty array otherwise.
        putExtra(Intent.EXTRA_INITIAL_INTENTS, listOfNotNull(takePictureIntent).toTypedArray())
    }
    getFilePickerLauncher().launch(chooserIntent)
}

/**
 * Checks for all declared permissions in the app and requests them if not already granted.
 * If all are granted, it proceeds to perform the file selection action.
 */
fun MainActivity.requestAllPermissions() {
    // If everything is granted the chooser opens at once; otherwise the request result continues
    // in getPermissionRequestLauncher.
    if (arePermissionsGranted()) {
        showFilePicker()
    } else {
        getPermissionRequestLauncher().launch(getPermissions())
    }
}

fun MainActivity.requestForWebview() {
    if (AppUtils.isNetworkAvailable(this)) {
        mWebView.loadUrl(mURL)
    } else {
        // Without a network the page is not loaded; a RetryClick event calls this function again.
        viewModel.showOnly(MainActivityViewModel.UIState.NO_NETWORK)
    }
}

/**
 * Extension functions cannot hold fields, so per-activity state lives here. The launchers in an
 * entry hold their activity, so init removes the entry when the activity is destroyed.
 */
private val membersOfInstance = WeakHashMap<Activity, WeakHashMap<String, Any?>>()
/**
 * Creates the inner map on first access; later calls from the same activity return the same map.
 */
private fun MainActivity.getInstanceMap() = membersOfInstance.getOrPut(this) { WeakHashMap() }

fun MainActivity.getFilePickerLauncher(): ActivityResultLauncher<Intent> {
    // getOrPut keeps one launcher per key, so the eager call in init and any later call share it.
    // registerForActivityResult must run before the activity reaches STARTED, which is why init
    // calls each getter up front. The cast is needed because the map stores Any?.
    return getInstanceMap().getOrPut("filePickerLauncher") {
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            mFilePathCallback?.also { callback ->
                var dataString: String? = result.data?.dataString ?: mCameraPhotoPath
                // Example: after a photo is taken, result.data is null, so dataString is the
                // "file:" camera path and the page gets a one-element array; a cancel yields null.
                if (result.resultCode != Activity.RESULT_OK) {
                    dataString = null
                }
                callback.onReceiveValue(dataString?.let { arrayOf(it.toUri()) })
            }
            // Cleared in every case, so a later request never finds a stale callback.
            mFilePathCallback = null
        }
    } as ActivityResultLauncher<Intent>
}

fun MainActivity.getPermissionSettingLauncher(): ActivityResultLauncher<Intent> {
    return getInstanceMap().getOrPut("permissionSettingLauncher") {
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // The return from Settings is judged only by checking the permissions again; the
            // result itself is ignored.
            if (arePermissionsGranted()) {
                showFilePicker()
            } else {
                ToastUtils.showShort("Permissions are still not granted")
                mFilePathCallback?.onReceiveValue(null)
                mFilePathCallback = null
            }
        }
    } as ActivityResultLauncher<Intent>
}

fun MainActivity.getPermissionOverlayLauncher(): ActivityResultLauncher<Intent> {
    return getInstanceMap().getOrPut("permissionOverlayLauncher") {
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // The overlay setting is read again after returning from its screen, and the log
            // window opens only if it was granted.
            if (Settings.canDrawOverlays(this)) {
                LogManager.showLogView()
            } else {
                ToastUtils.showShort("未授权悬浮窗权限，不能开启日志窗口")
            }
        }
    } as ActivityResultLauncher<Intent>
}

/**
 * Handles the result of the runtime permission request.
 */
fun MainActivity.getPermissionRequestLauncher(): ActivityResultLauncher<Array<String>> {
    return getInstanceMap().getOrPut("permissionRequestLauncher") {
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            if (permissions.values.all { it }) {
                showFilePicker()
            } else {
                showPermissionSettingsDialog()
            }
        }
    } as ActivityResultLauncher<Array<String>>
}

fun MainActivity.getBackPressCallback(): OnBackPressedCallback {
    val onBackPressedCallback = object : OnBackPressedCallback(true) {
        private var doubleBackToExitPressedOnce: Boolean = false

        override fun handleOnBackPressed() {
            // Page history is used first; the exit logic runs only once the web view has no page
            // to go back to.
            if (mWebView.canGoBack()) {
                mWebView.goBack()
            } else {
                // A second press within 2000 ms disables this callback while it re-dispatches, so
                // the next handler in the chain, or the default back action, runs.
                if (doubleBackToExitPressedOnce) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    // Re-enabled at once so the callback keeps working if the activity stays, for
                    // example when another handler consumed the press.
                    isEnabled = true
                    return
                }
                doubleBackToExitPressedOnce = true
                ToastUtils.showShort("Please click BACK again to exit")
                // The flag resets after 2000 ms, so both presses must fall within that window to
                // exit.
                Handler(Looper.getMainLooper()).postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
            }
        }
    }
    // Bound to the activity's lifecycle, so the dispatcher drops the callback on destroy. Each
    // call adds another callback, and init calls this once.
    onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    return onBackPressedCallback
}

/**
 * Kept in the per-activity map because extensions cannot hold fields; a missing entry reads as
 * null.
 */
private var MainActivity.mCameraPhotoPath
    get() = getInstanceMap()["mCameraPhotoPath"] as? String
    set(data) {
        getInstanceMap()["mCameraPhotoPath"] = data
    }
/**
 * Holds the WebView's pending file callback between the ShowFileChooser event and the picker or
 * permission result that answers it.
 */
private var MainActivity.mFilePathCallback
    get() = getInstanceMap()["mFilePathCallback"] as? ValueCallback<Array<Uri>>
    set(data) {
        getInstanceMap()["mFilePathCallback"] = data
    }

fun MainActivity.init() {
    lifecycle.addObserver(viewModel)
    // Removing the entry on destroy releases the launchers and the callback, which hold the
    // activity.
    lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) membersOfInstance.remove(this) })
    // ToastUtils, used by several handlers here, relies on this init.
    Utils.init(application)
    // Gives a transparent scrim with dark icons, since false sets isAppearanceLightStatusBars to
    // true.
    applyStatusBarScrim(Color.TRANSPARENT, false)
    val binding = ActivityMainBinding.inflate(layoutInflater).apply {
        vm = viewModel
        setContentView(root)
    }
    MonitorUtils.monitorResponseLiveData.observe(this) {
        GsonUtils.toJson(it)?.also { result: String ->
            LogManager.d(TAG, "事件上报结果，通知H5，$result")
            // The result JSON is inserted as the argument of the page's monitorResponse function.
            mWebView.evaluateJavascript("javascript:monitorResponse($result)", null)
        }
    }
    AppUtils.deepLink(intent, this)
    getBackPressCallback()
    // This eager registration meets the before-STARTED rule noted at getFilePickerLauncher.
    getFilePickerLauncher()
    getPermissionSettingLauncher()
    getPermissionOverlayLauncher()
    getPermissionRequestLauncher()
    lifecycleScope.launch {
        // Events are collected only while the activity is at least STARTED. Collection restarts on
        // each start, so nothing is handled while the activity is stopped.
        repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.event.collect { event ->
                when (event) {
                    is ShowInternalDialog -> InternalDialog(this@init).show()
                    is RetryClick -> this@init.requestForWebview()
                    is ShowFileChooser -> {
                        // Any earlier unanswered request gets null before it is replaced, so the
                        // WebView is not left waiting on it.
                        mFilePathCallback?.onReceiveValue(null)
                        mFilePathCallback = event.filePathCallback
                        this@init.requestAllPermissions()
                    }
                }
            }
        }
    }
}
