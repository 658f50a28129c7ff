/*
 * Holds an activity result's code and the optional Intent returned with it.
 */
package prirotec.common.events

import android.content.Intent

data class ActivityResult(
	val code: Int,
	val intent: Intent?
)
