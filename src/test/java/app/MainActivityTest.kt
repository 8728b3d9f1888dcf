/*
 * Starts the app through its launcher intent under Robolectric and checks that MainActivity's
 * WebView loaded the localhost page with the file-chooser client attached. idleMainLooper lets
 * Compose lay out the AndroidView before the view tree is searched.
 */
package app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

import webview.filechooser.FileChooserChromeClient
import webview.filechooser.webView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchIntentStartsMainActivityShowingThePageWithTheFileChooser() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test if the manifest declares no launcher activity for the package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        ShadowLooper.idleMainLooper()
        val webView = activity.window.decorView.webView()!!
        println("MainActivity shows a WebView at ${shadowOf(webView).lastLoadedUrl}")
        assertEquals("http://localhost:1473", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).webChromeClient is FileChooserChromeClient)
    }
}
