/*
 * Watches each resource request the linking WebView makes and turns three kinds of URL into app
 * events, letting everything else load as usual. shouldInterceptRequest hands each request to
 * parseRequest, which returns a ParseRequestType and, for the redirect, a Result holding either
 * the customer id or a LinkError. The completion and back-button callbacks come from the dialog,
 * and the progress bar is hidden whenever a page finishes.
 */
package money.link.linkaccount

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

/**
 * redirectUrl is matched as a prefix, so it must be the same redirect the page is told to use.
 */
internal class ClientWebView(
    private val progressBar: ProgressBar,
    private val redirectUrl: String,
    private val complete: (Result<String>) -> Unit,
    private val toggleBackButton: (Boolean) -> Unit
) : WebViewClient() {

    /**
     * Any URL starting with this prefix counts as the client's own flow and hides the back button.
     */
    private val clientUrl = "https://client.bankpay.example"

    override fun onPageFinished(view: WebView?, url: String?) {
        // Nothing in this class makes the bar visible again, so it stays gone after the first
        // finished page.
        progressBar.visibility = View.GONE
        super.onPageFinished(view, url)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // shouldInterceptRequest is called off the main thread, so the result is posted to the main
        // thread and the back-button callback must switch threads itself.
        val (action, result) = parseRequest(request)
        return when(action) {
            ParseRequestType.LINKING_COMPLETE -> {
                result?.let {
                    Handler(Looper.getMainLooper()).post { complete(result) }
                    // The redirect is answered with this locally built response instead of the
                    // default handling, so the WebView does not go on to fetch the redirect page.
                    WebResourceResponse(
                        "text/javascript",
                        "utf-8",
                        null
                    )
                }
            }
            ParseRequestType.SHOW_BACK_BUTTON -> {
                // The toggle only reacts to the request; the page itself still loads normally
                // through super.
                toggleBackButton(true)
                super.shouldInterceptRequest(view, request)
            }
            ParseRequestType.HIDE_BACK_BUTTON -> {
                toggleBackButton(false)
                super.shouldInterceptRequest(view, request)
            }
            ParseRequestType.PASS_THRU -> super.shouldInterceptRequest(view, request)
        }
    }

    private fun parseRequest(request: WebResourceRequest?): Pair<ParseRequestType, Result<String>?> {
        request?.url?.let { url ->
            if(url.toString().startsWith(redirectUrl)) {
                val customerId = parseCustomerId(url)
                return customerId?.let {
                    Pair(ParseRequestType.LINKING_COMPLETE, Result.success(customerId))
                } ?: Pair(ParseRequestType.LINKING_COMPLETE, Result.failure(parseError(url)))
            }

            if(parsePolicy(url)) return Pair(ParseRequestType.SHOW_BACK_BUTTON, null)

            if(parseClientFlow(url)) return Pair(ParseRequestType.HIDE_BACK_BUTTON, null)
        }

        return Pair(ParseRequestType.PASS_THRU, null)
    }

    private fun parseCustomerId(url: Uri): String? {
        return url.getQueryParameter("customerId")
    }

    private fun parseError(url: Uri): LinkError {
        // A non-numeric status gives a null status code rather than an exception.
        val statusCode = url.getQueryParameter("status")?.toIntOrNull()
        return LinkError(statusCode = statusCode)
    }

    private fun parsePolicy(url: Uri): Boolean {
        // True when the URL begins with any policyUrls entry; this is plain prefix matching, so a
        // query string or fragment after a listed page still matches.
        return policyUrls.firstOrNull {
            url.toString().startsWith(it)
        } != null
    }

    private fun parseClientFlow(url: Uri): Boolean {
        return url.toString().startsWith(clientUrl)
    }
}
