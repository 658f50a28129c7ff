/*
 * Keeps a push message id in a Bundle, which PushReporting.activityLaunched reads back.
 */
package prirotec.push

import android.os.Bundle

private const val REMOTE_MESSAGE_ID = "remoteMessageId"

fun Bundle.setRemoteMessageId(id: String?) = putString(REMOTE_MESSAGE_ID, id)

fun Bundle.getRemoteMessageId(): String? = getString(REMOTE_MESSAGE_ID)
