package money.link.linkaccount

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkAccountDialogTest {
    private val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    private val dialog = activity.link("KEY1").also { shadowOf(Looper.getMainLooper()).idle() }
    private val root = dialog.requireView()
    private val webView = root.requireViewById<WebView>(R.id.webView)

    @Test
    fun opensTheLinkPage() {
        assertTrue(dialog.dialog!!.isShowing)
        assertEquals(
            "https://client.bankpay.example?sessionKey=KEY1&redirect=https://bankpay.example/native-sdk/complete",
            shadowOf(webView).lastLoadedUrl
        )
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.endsWith("bankpay-native-sdk/1.0.7 (Android)"))
        assertEquals(" Pay by Bank", root.requireViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(View.VISIBLE, root.requireViewById<ProgressBar>(R.id.progressBar).visibility)
    }
}
