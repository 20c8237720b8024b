/*
 * Robolectric tests for the link dialog that ExampleActivity opens. Each test instance builds the
 * activity, opens the dialog for "KEY1" and looks up its views. Tests pass URLs straight to the
 * WebView client's shouldInterceptRequest, then check activity.result, the back button text and
 * the progress bar. Results are posted to the main looper, so they only show up after idle().
 */
package money.link.linkaccount

import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkAccountDialogTest {
    private val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Idling first commits the fragment transaction, so requireView() below has a view to return.
     */
    private val dialog = activity.link("KEY1").also { idle() }
    private val root = dialog.requireView()
    private val webView = root.requireViewById<WebView>(R.id.webView)
    private val toolbar = root.requireViewById<Toolbar>(R.id.toolbar)
    private val progressBar = root.requireViewById<ProgressBar>(R.id.progressBar)
    private val backButton = root.requireViewById<TextView>(R.id.back_button)
    /**
     * The expected loaded URL in opensTheLinkPage shows this value appended as the redirect
     * parameter without encoding.
     */
    private val redirect = "https://bankpay.example/native-sdk/complete"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds a bare main-frame GET request and calls the client directly, the way WebView does
     * when it loads a URL.
     */
    private fun intercept(url: String) =
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    /**
     * Idles so the posted failure reaches the host. Throws instead of returning if there is no
     * result, or if the result is not a LinkError.
     */
    private fun linkError(url: String): LinkError {
        intercept(url)
        idle()
        return activity.result!!.exceptionOrNull() as LinkError
    }

    @Test
    fun opensTheLinkPage() {
        assertTrue(dialog.dialog!!.isShowing)
        assertEquals("https://client.bankpay.example?sessionKey=KEY1&redirect=$redirect", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.endsWith("bankpay-native-sdk/1.0.7 (Android)"))
        assertEquals(" Pay by Bank", toolbar.title)
        assertEquals(View.VISIBLE, progressBar.visibility)
        // Recreated with the host, the dialog has lost its callback, so it closes.
        controller.recreate()
        idle()
        assertTrue(controller.get().supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun linkingSucceedsWithTheCustomerIdAndStopsTheRedirect() {
        // The WebView asks from a background thread; the host gets the result on the main thread.
        var response: WebResourceResponse? = null
        // join() makes sure interception has finished before the asserts. The result stays null
        // until idle() runs the posted delivery.
        Thread { response = intercept("$redirect?customerId=C42") }.apply { start(); join() }
        assertNull(activity.result)
        idle()
        assertEquals(Result.success("C42"), activity.result)
        // A response with null data stops the WebView from loading the redirect page itself.
        assertNull(response!!.data)
    }

    @Test
    fun linkingFailsWithTheRedirectStatus() {
        val error = linkError("$redirect?status=409")
        assertEquals(409, error.statusCode)
        assertEquals("There was an error linking the customer account", error.message)
        // A missing or non-numeric status gives a null statusCode. Each call overwrites
        // activity.result, so every error read here is fresh.
        assertNull(linkError(redirect).statusCode)
        assertNull(linkError("$redirect?status=abc").statusCode)
    }

    @Test
    fun backButtonShowsOnPolicyPagesAndGoesBack() {
        // A null response lets the page load as usual. The back label appears on this policy page,
        // stays on an unrelated host, and clears on the client host.
        assertNull(intercept("https://www.dwolla.com/legal/tos?lang=en"))
        assertEquals("Back", backButton.text)
        // Without this, the shadow reports no history.
        shadowOf(webView).setCanGoBack(true)
        backButton.performClick()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertNull(intercept("https://other.example/page"))
        assertEquals("Back", backButton.text)
        assertNull(intercept("https://client.bankpay.example/accounts"))
        assertEquals("", backButton.text)
    }

    @Test
    fun pageLoadedHidesTheProgressBar() {
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://client.bankpay.example")
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun closeDismissesTheDialog() {
        val window = dialog.dialog!!
        val close = ArrayList<View>()
        // The close action is found by its content description. single() also checks that exactly
        // one matches.
        toolbar.findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        close.single().performClick()
        idle()
        assertFalse(window.isShowing)
        assertFalse(dialog.isAdded)
    }
}
