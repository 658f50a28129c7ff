/*
 * Event pairing an activity result with its request code, sent by CommonActivity.
 */
package prirotec.common.events

data class ActivityResultEvent(
	val requestCode: Int,
	val result: ActivityResult
) : Event()
