package money.link.linkaccount

import androidx.fragment.app.FragmentActivity

/**
 * The example host app: it opens the link dialog for a session key and keeps the result.
 */
class ExampleActivity : FragmentActivity() {
    /**
     * Stays null until the dialog's callback runs with its outcome.
     */
    var result: Result<String>? = null

    fun link(sessionKey: String): LinkAccountDialog =
        LinkAccountDialog(sessionKey).also { it.display(supportFragmentManager) { result = it } }
}
