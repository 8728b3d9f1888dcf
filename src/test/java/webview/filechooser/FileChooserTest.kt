/*
 * Drives ActualWebView's file chooser under Robolectric by calling the WebView's chrome client
 * directly, then checks which intent was started and what the page's callback received. Each
 * request records the callback's answer in answers, and answer feeds a result back through the
 * activity shadow. idleMainLooper runs Compose and the permission coroutine between steps. Camera
 * tests compose ActualWebView in a bare ComponentActivity with a CameraCapture whose permission
 * answer is fixed, and rows reads the content resolver shadow to see MediaStore inserts and
 * deletes.
 */
package webview.filechooser

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN
import android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier

import app.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Searches the view tree depth-first for the first WebView, giving null when there is none.
 */
fun View.webView(): WebView? =
    this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

/** A page's `<input type=file>`. */
class Params(private val mode: Int, private vararg val types: String) : FileChooserParams() {
    override fun getMode() = mode
    override fun getAcceptTypes() = arrayOf(*types)
    override fun isCaptureEnabled() = false
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(types.firstOrNull() ?: "*/*")
}

@RunWith(RobolectricTestRunner::class)
class FileChooserTest {
    private val picked = Uri.parse("content://files/1")
    private val other = Uri.parse("content://files/2")
    /**
     * One entry per callback answer, null where the page got null, so the order shows which
     * request got which answer.
     */
    private val answers = mutableListOf<List<Uri>?>()
    private lateinit var activity: ComponentActivity

    /**
     * Keeps the activity for the helpers and idles, so the composition and WebView exist before
     * any request.
     */
    private fun start(activity: ComponentActivity) = activity.also { this.activity = it; ShadowLooper.idleMainLooper() }

    /** The app as it starts. */
    private fun app() = start(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    /** ActualWebView as a caller composes it with camera capture enabled. */
    private fun withCamera(permit: Boolean, asked: MutableList<String?> = mutableListOf()) {
        val state = WebViewState("http://localhost:1473")
        // The permission lambda records each URL it is asked with and returns the fixed answer.
        state.webSettings.androidSettings.cameraCapture = CameraCapture(true) { asked += it; permit }
        start(Robolectric.buildActivity(ComponentActivity::class.java).setup().get()).setContent {
            ActualWebView(state, Modifier, true, state.webSettings, null, null, {}, {}, null, ::defaultWebViewFactory)
        }
        ShadowLooper.idleMainLooper()
    }

    /** The page asks for files; gives the intent that the app started for them. */
    private fun request(mode: Int, vararg types: String): Intent? {
        val webView = activity.window.decorView.webView()!!
        // Calls the chrome client as the WebView would, with a callback that appends to answers.
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, { answers += it?.toList() }, Params(mode, *types))
        ShadowLooper.idleMainLooper()
        // Null when nothing was started, as when a launch throws.
        return shadowOf(activity).nextStartedActivityForResult?.intent
    }

    private fun answer(started: Intent, resultCode: Int, data: Intent?) {
        shadowOf(activity).receiveResult(started, resultCode, data)
        ShadowLooper.idleMainLooper()
    }

    /** The chooser's intents beside the page's own. */
    private fun Intent.capture() = getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }

    /** The MediaStore row that the chooser's camera writes into. */
    private fun Intent.row() = capture()[0].getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)

    /**
     * The content resolver shadow records inserts and deletes. In these tests the first inserted
     * row has id 1.
     */
    private val rows get() = shadowOf(activity.contentResolver)

    @Test
    fun oneFileFromThePickerOrNullOnCancel() {
        app()
        val pick = request(MODE_OPEN, ".pdf")!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // The .pdf extension resolves through MimeTypeMap to application/pdf before it reaches
        // GetContent.
        assertEquals("application/pdf", pick.type)
        answer(pick, RESULT_OK, Intent().setData(picked))
        answer(request(MODE_OPEN, ".pdf")!!, RESULT_CANCELED, null)
        assertEquals(listOf(listOf(picked), null), answers)
    }

    @Test
    fun severalFilesTogetherOrNullWhenNoneArePicked() {
        app()
        val pick = request(MODE_OPEN_MULTIPLE, "image/png")!!
        assertEquals("image/png", pick.type)
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        answer(pick, RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri(null, picked).apply { addItem(ClipData.Item(other)) }
        })
        // An OK result with no data gives GetMultipleContents an empty list, which reaches the
        // page as null.
        answer(request(MODE_OPEN_MULTIPLE, "image/png")!!, RESULT_OK, Intent())
        assertEquals(listOf(listOf(picked, other), null), answers)
    }

    @Test
    fun aLaunchThatThrowsNowOrAfterThePermissionCheckAnswersNullAndTheNextRequestIsServed() {
        app()
        // checkActivities(true) makes starts with no resolving activity throw, which fails both
        // the plain launch and the launch inside the coroutine.
        shadowOf(activity.application).checkActivities(true)
        assertEquals(null, request(MODE_OPEN, ".pdf"))
        assertEquals(null, request(MODE_OPEN, "image/*"))
        shadowOf(activity.application).checkActivities(false)
        answer(request(MODE_OPEN, ".pdf")!!, RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(null, null, listOf(picked)), answers)
    }

    @Test
    fun aCameraChooserThatFailsToLaunchDeletesItsRow() {
        withCamera(true)
        shadowOf(activity.application).checkActivities(true)
        assertEquals(null, request(MODE_OPEN, "image/*"))
        assertEquals(listOf(null), answers)
        // Row 1 was inserted for the chooser and then deleted by launchFailed when the chooser
        // failed to start.
        assertEquals(listOf(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)), rows.deletedUris)
    }

    @Test
    fun cameraChooserOffersTheInputsIntentAndImageAndVideoCapture() {
        val asked = mutableListOf<String?>()
        withCamera(true, asked)
        val webView = activity.window.decorView.webView()!!
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        // The permission check must be asked with this URL, so state.url has to follow this load.
        webView.loadUrl("http://localhost:1473/upload")
        ShadowLooper.idleMainLooper()
        val chooser = request(MODE_OPEN)!!
        assertEquals(listOf("http://localhost:1473/upload"), asked)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // filterEquals ignores extras, so this checks that the chooser's main entry has the same
        // action and type as the page's own intent.
        assertTrue(Params(MODE_OPEN).createIntent().filterEquals(chooser.getParcelableExtra(Intent.EXTRA_INTENT)))
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE), chooser.capture().map { it.action })
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.insertStatements.single().uri)
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), chooser.row())
    }

    @Test
    fun cameraResultGivesTheRowAPickGivesItsUriAndBothPickAndCancelDeleteTheRow() {
        withCamera(true)
        // Three requests in turn: a camera shot with no data, a pick with data, and a cancel. Each
        // one yields the row made for it.
        val (shot, unused, cancelled) = listOf(RESULT_OK to null, RESULT_OK to Intent().setData(picked), RESULT_CANCELED to null)
            .map { (code, data) -> request(MODE_OPEN, "image/*")!!.also { answer(it, code, data) }.row() }
        assertEquals(listOf(listOf(shot), listOf(picked), null), answers)
        // The shot's row is kept as the answer, and only the unused and cancelled rows are
        // deleted.
        assertEquals(listOf(unused, cancelled), rows.deletedUris)
    }

    @Test
    fun refusedPermissionOrANonMediaTypeGoesToThePlainPickerWithNoRow() {
        // Each pass composes a fresh activity, so the request and the rows checked belong to that
        // pass alone.
        for ((permit, type) in listOf(false to "image/*", true to ".pdf")) {
            withCamera(permit)
            assertEquals(Intent.ACTION_GET_CONTENT, request(MODE_OPEN, type)!!.action)
            assertTrue(rows.insertStatements.isEmpty())
        }
    }
}
