/*
 * Holds the key and string value decoded for a storage write.
 */
package prirotec.plugins.storage

import kotlinx.serialization.Serializable

@Serializable
internal data class SetItemParams(val key: String, val value: String)
