/*
 * Wraps ActualWebView for the app: always enabled, with no client or error handler, no-op
 * callbacks, the default WebView factory and the settings taken from the state itself.
 */
package content

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import webview.filechooser.ActualWebView
import webview.filechooser.WebViewState
import webview.filechooser.defaultWebViewFactory

/** The page served on this device's port, shown in the WebView. */
@Composable
fun Content(port: Int, modifier: Modifier = Modifier) {
    // This remember has no key, so a port that changes after the first composition keeps the old
    // URL.
    val state = remember { WebViewState("http://localhost:$port") }
    ActualWebView(
        state = state,
        modifier = modifier,
        enabled = true,
        settings = state.webSettings,
        client = null,
        errorHandler = null,
        onCreated = {},
        onUpdated = {},
        additionalBuilder = null,
        webViewFactory = ::defaultWebViewFactory,
    )
}
