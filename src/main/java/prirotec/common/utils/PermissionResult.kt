/*
 * Pairs a permission name with its integer result.
 */
package prirotec.common.utils

data class PermissionResult (val name: String, val result: Int) {
}
