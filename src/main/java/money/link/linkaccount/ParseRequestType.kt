/*
 * Outcome of classifying one WebView request, which ClientWebView acts on.
 */
package money.link.linkaccount

internal enum class ParseRequestType {
    LINKING_COMPLETE,
    SHOW_BACK_BUTTON,
    HIDE_BACK_BUTTON,
    PASS_THRU
}
