/*
 * Holds the key that a JavaScript storage read request is decoded into.
 */
package prirotec.plugins.storage

import kotlinx.serialization.Serializable

@Serializable
internal data class GetItemParams(val key: String)
