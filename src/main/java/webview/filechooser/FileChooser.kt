/*
 * Implements the Android ActualWebView and answers a page's file input through the system pickers,
 * optionally with camera capture. The chrome client stores the page's callback in Compose state,
 * reduces the accept list to one MIME type and starts one of three launchers. Each launcher's
 * result handler reads that callback, clears the state and answers the page once. When camera
 * capture is enabled and permitted for an image, video or any-type input, a MediaStore image row
 * is made before a chooser opens, and every path that does not hand that row to the page deletes
 * it. ActualWebViewImpl builds the WebView with these two clients.
 */
package webview.filechooser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import handler.ErrorHandler
import handler.WebClient

import kotlinx.coroutines.launch

import util.WebViewLogger

@Composable
internal actual fun ActualWebView(
    state: WebViewState,
    modifier: Modifier,
    enabled: Boolean,
    settings: WebViewSettings,
    client: WebClient?,
    errorHandler: ErrorHandler?,
    onCreated: (WebView) -> Unit,
    onUpdated: (WebView) -> Unit,
    additionalBuilder: WebViewBuilder?,
    webViewFactory: (WebViewFactoryParam) -> NativeWebView,
) {
    // Set by the chrome client when a page asks, and read and cleared by whichever launcher result
    // answers it.
    var fileCallback by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    var fileChooserParams by remember { mutableStateOf<WebChromeClient.FileChooserParams?>(null) }
    // The MediaStore row the camera is told to write into. It is set only on the camera chooser
    // path and is null when no row was made.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }
    // Supplies the content resolver that creates and deletes camera rows.
    val context = LocalContext.current
    val androidSettings = state.webSettings.androidSettings
    // This scope is tied to the composition, and the permission check runs inside it.
    val scope = rememberCoroutineScope()

    // Runs the chooser built for camera capture, so its result may come from the picker, the still
    // camera or the video camera.
    val chooserLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileCallback
        // The callback is read into a local before the state is cleared, so it is answered exactly
        // once and a later chooser request starts from empty state.
        fileCallback = null
        fileChooserParams = null
        
        // A cancelled or failed activity passes null, which tells the page no file was chosen.
        if (result.resultCode == Activity.RESULT_OK) {
            // First try to parse result from Intent (for file manager picks)
            val uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            
            // When a picker returns data, that data wins, and any MediaStore row made for the
            // camera is left empty and removed.
            if (uris != null) {
                callback?.onReceiveValue(uris)
                
                // Clean up camera uri if it was created but different/unused
                cameraUri?.let { uri ->
                    try { context.contentResolver.delete(uri, null, null) } catch (e: Exception) {
                        WebViewLogger.e(e) { "Failed to delete unused camera image: ${e.message}" }
                    }
                }
            } else if (cameraUri != null) {
                // Possible camera capture success (URI from MediaStore recorded by camera app)
                callback?.onReceiveValue(arrayOf(cameraUri!!))
            } else {
                // RESULT_OK with no intent data and no camera row means there is nothing to
                // report, so null is passed.
                callback?.onReceiveValue(null)
            }
        } else {
            // The page is answered first, and a failure to delete the row is only logged.
            callback?.onReceiveValue(null)
            // Cleanup if no file was picked but MediaStore row was created
            cameraUri?.let { uri ->
                try { context.contentResolver.delete(uri, null, null) } catch (e: Exception) {
                    WebViewLogger.e(e) { "Failed to delete blank camera image: ${e.message}" }
                }
            }
        }
        // Cleared on every result so a later chooser that skips the camera cannot reuse this row.
        cameraUri = null
    }

    // Plain single-file picker, launched with the one MIME type string the chrome client settled
    // on.
    val singleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        val callback = fileCallback
        fileCallback = null
        fileChooserParams = null
        // GetContent yields null on cancel, which is forwarded as null rather than an empty array.
        callback?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
    }

    // Multi-select picker, used when the page's input is in MODE_OPEN_MULTIPLE.
    val multiLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris: List<Uri> ->
        val callback = fileCallback
        fileCallback = null
        fileChooserParams = null
        // An empty selection is reported as null, the same as a cancel.
        callback?.onReceiveValue(if (uris.isNotEmpty()) uris.toTypedArray() else null)
    }

    // remember keeps one client for the composition's lifetime. Its lambda reads and writes the
    // remembered state holders and launchers, so the result handlers see what it stores.
    val chromeClient = remember {
        FileChooserChromeClient { callback, params ->
            fileCallback = callback
            // Both values are stored before any launcher starts, because the result handler is the
            // only place that answers a successful launch.
            fileChooserParams = params
            
            // Support for multiple accept types using MIME types and extensions
            val acceptTypes = params.acceptTypes?.filter { it.isNotBlank() } ?: emptyList()
            
            // Determine best mime type for the picker. 
            // GetContent/GetMultipleContents only take one string, so we try to find a dominant type.
            val rawMimeType = when {
                // Blank entries were filtered out above, so an input with accept types ["", " "]
                // lands here and offers every type.
                acceptTypes.isEmpty() -> "*/*"
                // Only one type can reach the picker; ["image/png", ".pdf"] uses "image/png".
                acceptTypes.size == 1 -> acceptTypes.first()
                else -> {
                    // If multiple types, we can only pick one dominant for the system picker.
                    // For now, pick the first one.
                    acceptTypes.first()
                }
            }

            // Sanitize mimeType for system pickers (handle extensions like .jpg or .pdf)
            val mimeType = if (rawMimeType.isNullOrBlank() || rawMimeType == "*/*") {
                "*/*"
            } else {
                // Attempt to resolve extension to mime type, else keep values that already look like one
                val extension = rawMimeType.lowercase().removePrefix(".")
                android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                    ?: if (rawMimeType.contains("/")) rawMimeType else "*/*"
            }

            // Only the plain launchers and the log use this flag, because the chooser path relies
            // on the page's own createIntent instead.
            val isMultiple = params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
            
            // Logs both the raw type and the resolved type, so a .pdf input shows up as both .pdf
            // and application/pdf.
            WebViewLogger.d { 
                "File picker: mimeType=$rawMimeType, sanitizedMimeType=$mimeType, isMultiple=$isMultiple, " +
                "acceptTypes=${acceptTypes.joinToString()}, url=${state.url}" 
            }
            
            // If launching fails, the page is answered with null, a MediaStore row made for the
            // camera is removed and all pending state is reset so a later request can proceed.
            fun launchFailed(e: Exception) {
                // callback is this request's own argument rather than the stored fileCallback, so
                // the page that asked is the one answered.
                WebViewLogger.e(e) { "Failed to launch file picker for $mimeType: ${e.message}" }
                callback.onReceiveValue(null)
                cameraUri?.let { uri ->
                    try { context.contentResolver.delete(uri, null, null) } catch (e: Exception) {
                        WebViewLogger.e(e) { "Failed to delete unused camera image: ${e.message}" }
                    }
                }
                fileCallback = null
                fileChooserParams = null
                cameraUri = null
            }

            // Catches throws that happen before any coroutine runs, such as a plain launcher
            // failing for a .pdf input. Throws inside the coroutine are caught by its own handler.
            try {
                // Camera capture is only offered for image, video or any-type inputs; other types
                // always go straight to the plain picker.
                if (mimeType == "*/*" || mimeType.startsWith("image/") || mimeType.startsWith("video/")) {
                    // This returns at once; the picker opens only after the permission check
                    // completes inside the coroutine.
                    scope.launch {
                        // The outer try has already returned by the time this body runs, so
                        // failures here, including those from onRequestPermission, need this inner
                        // catch.
                        try {
                            // Read here, inside the coroutine, so a CameraCapture assigned after
                            // composition still applies.
                            val cameraCapture = androidSettings.cameraCapture
                            // onRequestPermission is only consulted when camera capture is enabled.
                            val shouldIntercept =
                                cameraCapture.enabled && cameraCapture.onRequestPermission(state.url)
                        
                            // When this is false, no row is made and the page gets the plain
                            // picker with the resolved type, just as for other types.
                            if (shouldIntercept) {
                                val intent = params.createIntent()
                                val intents = ArrayList<Intent>()
                            
                                // Handle Camera and Secondary Media types
                                val isCameraNeeded = mimeType == "*/*" || mimeType.startsWith("image/")
                                val isCameraVideoNeeded = mimeType == "*/*" || mimeType.startsWith("video/")

                                if (isCameraNeeded) {
                                    var imageUri: Uri? = null
                                    try {
                                        val values = android.content.ContentValues().apply {
                                            // The timestamp keeps display names of repeated captures
                                            // apart.
                                            put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "img_" + System.currentTimeMillis() + ".jpg")
                                            // Only the row is made here. The camera app writes the
                                            // JPEG into it through EXTRA_OUTPUT.
                                            put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                                        }
                                        // The row is created before the camera runs, so it must be
                                        // deleted if the user picks something else or cancels.
                                        imageUri = context.contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                                    } catch (e: Exception) {
                                        WebViewLogger.e(e) { "Failed to create camera uri: ${e.message}" }
                                    }
                                    // Assigned even when null so a row from an earlier request is not
                                    // carried over.
                                    cameraUri = imageUri
                                    // If the row could not be created, still capture is left out but
                                    // video capture can still be offered.
                                    if (imageUri != null) {
                                        intents.add(Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE).apply {
                                            putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageUri)
                                        })
                                    }
                                }
                            
                                if (isCameraVideoNeeded) {
                                    // Video capture gets no EXTRA_OUTPUT, so its result arrives in the
                                    // intent data and is read by parseResult.
                                    intents.add(Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE))
                                }
                            
                                // Create a chooser containing the main file picker and optional camera intents
                                val chooser = Intent(Intent.ACTION_CHOOSER).apply {
                                    putExtra(Intent.EXTRA_INTENT, intent)
                                    if (intents.isNotEmpty()) {
                                        // Camera intents appear alongside the picker only when at
                                        // least one was built.
                                        putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toTypedArray())
                                    }
                                }
                                // This launch happens after the permission answer. If it throws,
                                // the inner catch calls launchFailed, which deletes the row that
                                // was just made.
                                chooserLauncher.launch(chooser)
                            } else {
                                // Standard launch without interception
                                if (isMultiple) {
                                    multiLauncher.launch(mimeType)
                                } else {
                                    singleLauncher.launch(mimeType)
                                }
                            }
                        } catch (e: Exception) {
                            launchFailed(e)
                        }
                    }
                } else {
                    // Support for other types and special cases
                    if (isMultiple) {
                        multiLauncher.launch(mimeType)
                    } else {
                        singleLauncher.launch(mimeType)
                    }
                }
            } catch (e: Exception) {
                launchFailed(e)
            }
        }
    }

    // One client per composition. ActualWebViewImpl gives it the state before the WebView can
    // start a page.
    val webViewClient = remember { ComposeWebViewClient() }

    // Camera settings are read from state.webSettings above, while settings is only passed through
    // here.
    ActualWebViewImpl(
        state = state,
        modifier = modifier,
        enabled = enabled,
        settings = settings,
        client = client,
        errorHandler = errorHandler,
        onCreated = onCreated,
        onUpdated = onUpdated,
        webViewClient = webViewClient,
        chromeClient = chromeClient,
        webViewFactory = { webViewFactory(WebViewFactoryParam(it)) },
    )
}

/**
 * Builds a plain android.webkit.WebView from the context that AndroidView supplies.
 */
actual fun defaultWebViewFactory(param: WebViewFactoryParam): NativeWebView = WebView(param.context)
