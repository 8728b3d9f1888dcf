/*
 * Binds the common WebView types to android.webkit and hosts the view in Compose. NativeWebView is
 * WebView itself, and the factory parameter carries only a Context. ActualWebViewImpl builds the
 * view once in AndroidView's factory, wires the two clients and loads the state's URL, then only
 * toggles isEnabled on each update.
 */
package webview.filechooser

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

import handler.ErrorHandler
import handler.WebClient

actual typealias NativeWebView = WebView

actual class WebViewFactoryParam(val context: Context)

/** Hands a page's file input to onShowFileChooser, which answers the callback. */
class FileChooserChromeClient(
    private val onShowFileChooser: (ValueCallback<Array<Uri>>, FileChooserParams) -> Unit,
) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        onShowFileChooser(filePathCallback, fileChooserParams)
        // Returning true tells the WebView that the app will invoke filePathCallback itself.
        return true
    }
}

/** Keeps pages inside the WebView and state.url on the page being shown. */
class ComposeWebViewClient : WebViewClient() {
    /**
     * Set in ActualWebViewImpl's factory before the client is attached. A page start before that
     * point would throw.
     */
    lateinit var state: WebViewState

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        state.url = url
    }
}

@Composable
internal fun ActualWebViewImpl(
    state: WebViewState,
    modifier: Modifier,
    enabled: Boolean,
    settings: WebViewSettings,
    client: WebClient?,
    errorHandler: ErrorHandler?,
    onCreated: (WebView) -> Unit,
    onUpdated: (WebView) -> Unit,
    webViewClient: ComposeWebViewClient,
    chromeClient: WebChromeClient,
    webViewFactory: (Context) -> WebView,
) {
    AndroidView(
        factory = { context ->
            webViewFactory(context).apply {
                // This must come before loadUrl, because onPageStarted writes to the state.
                webViewClient.state = state
                this.webViewClient = webViewClient
                webChromeClient = chromeClient
                onCreated(this)
                // This is the only load, so later changes to state.url, including those
                // onPageStarted writes, do not navigate the view.
                state.url?.let { loadUrl(it) }
            }
        },
        modifier = modifier,
        update = {
            it.isEnabled = enabled
            onUpdated(it)
        },
    )
}
