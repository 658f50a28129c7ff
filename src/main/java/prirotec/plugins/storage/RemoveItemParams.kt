/*
 * Holds the key decoded from a JavaScript storage removal request.
 */
package prirotec.plugins.storage

import kotlinx.serialization.Serializable

@Serializable
internal data class RemoveItemParams(val key: String)
