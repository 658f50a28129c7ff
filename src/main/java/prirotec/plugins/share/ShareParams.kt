/*
 * Holds the share text and optional title decoded from JSON arguments.
 */
package prirotec.plugins.share

import kotlinx.serialization.Serializable

@Serializable
data class ShareParams(
    val content: String,
    val title: String?,
)
