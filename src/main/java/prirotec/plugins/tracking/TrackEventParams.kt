/*
 * Holds the decoded trackEvent arguments; neither field has a default, so both are required.
 */
package prirotec.plugins.tracking

import kotlinx.serialization.Serializable

@Serializable
internal data class TrackEventParams(
    val eventName: String,
    val payload: Map<String, String>,
)
