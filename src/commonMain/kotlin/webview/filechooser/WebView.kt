/*
 * Sets out the shared shape of the WebView: expect types that each platform maps to its own view,
 * the composable that a platform implements, and the state and settings objects a caller builds. A
 * caller makes a WebViewState with a URL, may replace its cameraCapture, and passes it to
 * ActualWebView together with a factory such as defaultWebViewFactory.
 */
package webview.filechooser

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import handler.ErrorHandler
import handler.WebClient

/** The platform's web view. */
expect class NativeWebView

/** What a platform needs to make a NativeWebView. */
expect class WebViewFactoryParam

expect fun defaultWebViewFactory(param: WebViewFactoryParam): NativeWebView

@Composable
internal expect fun ActualWebView(
    state: WebViewState,
    modifier: Modifier,
    enabled: Boolean,
    settings: WebViewSettings,
    client: WebClient?,
    errorHandler: ErrorHandler?,
    onCreated: (NativeWebView) -> Unit,
    onUpdated: (NativeWebView) -> Unit,
    additionalBuilder: WebViewBuilder?,
    webViewFactory: (WebViewFactoryParam) -> NativeWebView,
)

/** The page a WebView loads, kept on the page being shown, and its settings. */
class WebViewState(url: String?) {
    // Compose state, so composables that read it recompose when the Android client writes the URL
    // of each page it starts.
    var url by mutableStateOf(url)
    val webSettings = WebViewSettings()
}

class WebViewSettings {
    val androidSettings = AndroidWebSettings()
}

class AndroidWebSettings {
    var cameraCapture = CameraCapture()
}

/**
 * Whether a page's image, video or any-type file input is offered the camera beside the picker;
 * onRequestPermission is asked with the page's URL first.
 */
class CameraCapture(
    val enabled: Boolean = false,
    val onRequestPermission: suspend (url: String?) -> Boolean = { false },
)

/** A caller's further setup of a WebView; handed to ActualWebView. */
interface WebViewBuilder
