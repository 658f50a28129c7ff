/*
 * Hex-encodes bytes as two lowercase digits each, and builds MD5 hex digests.
 */
package prirotec.common.utils.extensions

import org.apache.commons.codec.digest.DigestUtils

fun ByteArray.toHex(): String = joinToString("") { b -> "%02x".format(b) }

fun String.md5(): String = DigestUtils.md5(this).toHex()
