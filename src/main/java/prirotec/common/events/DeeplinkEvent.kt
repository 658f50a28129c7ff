/*
 * Event wrapping a new Intent whose data is non-null, sent by CommonActivity.
 */
package prirotec.common.events

import android.content.Intent

data class DeeplinkEvent(
	val intent: Intent
) : Event()
