/*
 * Forwards Android activity callbacks as events through Event's listener registry: permission
 * results, activity results, and new intents carrying a data URI each become one event, sent at
 * once to the listeners registered for that event type.
 */
package prirotec.common.activities

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import prirotec.common.events.ActivityResult
import prirotec.common.events.ActivityResultEvent
import prirotec.common.events.DeeplinkEvent
import prirotec.common.events.PermissionResultEvent
import prirotec.common.utils.PermissionResult

open class CommonActivity : AppCompatActivity() {
	
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		val result = mutableListOf<PermissionResult>()
		// Pairs each permission with the grant code at the same index, so grantResults must be at
		// least as long as permissions.
		for(i in permissions.indices) {
			result.add(PermissionResult(permissions[i], grantResults[i]))
		}
		PermissionResultEvent(requestCode, permissions, result).send()
	}
	
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		ActivityResultEvent(requestCode, ActivityResult(resultCode, data)).send()
	}
	
	override fun onNewIntent(intent: Intent?) {
		super.onNewIntent(intent)
		if(intent?.data != null) {
			DeeplinkEvent(intent).send()
		}
	}
	
}
