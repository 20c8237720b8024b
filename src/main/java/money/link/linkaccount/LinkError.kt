/*
 * Failure value for a linking Result, holding the redirect's parsed status.
 */
package money.link.linkaccount

class LinkError(
    override val message: String = "There was an error linking the customer account",
    val statusCode: Int?
) : Error()
