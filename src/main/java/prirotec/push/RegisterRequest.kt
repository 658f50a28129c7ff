/*
 * Serializable registration payload whose properties map to capitalized JSON keys; the
 * three-argument constructor sets platform to "firebase".
 */
package prirotec.push

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    @SerialName("AccountID") val accountId: String,
    @SerialName("GameName") val gameName: String,
    @SerialName("DeviceToken") val firebaseToken: String,
    @SerialName("Platform") val platform: String
) {
    constructor(accountId: String, gameName: String, firebaseToken: String) :
        this(accountId, gameName, firebaseToken, "firebase")
}
