@file:JvmName("LinkAccountDialogKt")

package money.link.linkaccount

/**
 * Pages under these prefixes show the back button in the link dialog, so the user can return from
 * a legal page.
 */
internal val policyUrl = arrayListOf(
    "https://bankpay.example/legal/terms-and-conditions",
    "https://bankpay.example/legal/privacy-policy",
    "https://connect2.finicity.com/assets/html/connect-eula.html",
    "https://www.finicity.com/privacy",
    "https://www.dwolla.com/legal/tos"
)
