/*
 * Shows the bank-linking web page in a full-screen dialog and reports the outcome through a
 * callback. Callers use display, which stores the callback before showing. onCreateView finds the
 * toolbar, WebView and progress bar. onViewCreated then wires the close and back actions, installs
 * ClientWebView with the stored callback and loads the session URL. ClientWebView reads policyUrls
 * from here and changes the toolbar's back button title through a callback the dialog passes in.
 */
package money.link.linkaccount

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.view.menu.MenuView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * Legal pages matched by prefix; when a request to one starts, ClientWebView shows the back button
 * so the user can return to the flow.
 */
internal val policyUrls = arrayListOf(
    "https://bankpay.example/legal/terms-and-conditions",
    "https://bankpay.example/legal/privacy-policy",
    "https://connect2.finicity.com/assets/html/connect-eula.html",
    "https://www.finicity.com/privacy",
    "https://www.dwolla.com/legal/tos"
)

/**
 * sessionKey is only read into linkPayUrl and is not kept.
 */
class LinkAccountDialog(sessionKey: String): DialogFragment() {

    // The FragmentManager needs this to restore the dialog with its activity; onViewCreated then
    // closes it, as its callback is lost.
    constructor() : this("")

    private var toolbar: Toolbar? = null
    private var backButton: MenuView.ItemView? = null
    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null
    // Set only by display; stays null when the system recreates the dialog.
    private var complete: ((Result<String>) -> Unit)? = null

    private val userAgentVersion = "bankpay-native-sdk/${BuildConfig.VERSION_NAME} (Android)"

    // Sent to the page as the redirect target and given to ClientWebView as the prefix it
    // intercepts, so both uses share this one value.
    private val redirectUrl = "https://bankpay.example/native-sdk/complete"

    private val linkPayUrl =
        "https://client.bankpay.example?sessionKey=$sessionKey&redirect=$redirectUrl"

    // Calling show directly leaves the callback unset, and onViewCreated then dismisses the
    // dialog.
    fun display(fragmentManager: FragmentManager, complete: (Result<String>) -> Unit) {
        this.complete = complete
        show(fragmentManager, "fullscreen_dialog")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog)
    }

    override fun onStart() {
        super.onStart()
        dialog?.run {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            window?.run {
                // Done in onStart because the dialog's window exists by then; both dimensions fill
                // the screen.
                setLayout(width, height)
                setWindowAnimations(R.style.Slide)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because the dialog adds the view itself.
        val rootView = inflater.inflate(R.layout.link_account_dialog, container, false)

        toolbar = rootView.findViewById(R.id.toolbar)
        toolbar?.let {
            it.setLogo(R.drawable.ic_link_logo_white)
        }

        webView = rootView.findViewById(R.id.webView)

        progressBar = rootView.findViewById(R.id.progressBar)

        return rootView
    }

    @SuppressLint("SetJavaScriptEnabled", "RestrictedApi")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (complete == null) {
            dismiss()
            return
        }

        toolbar?.let { toolbar ->
            with(toolbar) {
                setNavigationOnClickListener { dismiss() }
                setTitle(" Pay by Bank")
                inflateMenu(R.menu.link_account_dialog)

                backButton = findViewById<View>(R.id.back_button) as MenuView.ItemView?
                setOnMenuItemClickListener {
                    webView?.goBack()
                    true
                }
            }
        }

        // The WebView is set up only when both views were found in the layout.
        progressBar?.let { progressBar ->
            webView?.let { webView ->
                with(webView) {
                    settings.javaScriptEnabled = true
                    // complete is non-null here because of the early return above.
                    webViewClient = ClientWebView(progressBar, redirectUrl, complete!!) { enable ->
                        activity?.runOnUiThread {
                            // An empty title leaves the back item without text.
                            backButton?.setTitle(if (enable) "Back" else "")
                        }
                    }
                    // Keeps the default agent and adds the SDK name and build version after a
                    // space.
                    settings.userAgentString = "${settings.userAgentString} $userAgentVersion"
                    // Loaded last, after the client is installed, so the first requests already
                    // pass through ClientWebView.
                    loadUrl(linkPayUrl)
                }
            }
        }
    }
}
