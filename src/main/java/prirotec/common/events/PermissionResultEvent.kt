/*
 * Event carrying a permission request code, the requested permissions and the grant result for
 * each one.
 */
package prirotec.common.events

import prirotec.common.utils.PermissionResult

data class PermissionResultEvent(
	val requestCode: Int,
	val permissions: Array<out String>,
	val results: MutableList<PermissionResult>
) : Event()
