package prirotec.push

import kotlinx.serialization.Serializable

/**
 * What the page passes to registerForPush: the push server's account id and game name.
 */
@Serializable
data class RegisterParams(
    val accountId: String,
    val gameName: String
)
