package prirotec.common.utils

import prirotec.common.utils.extensions.toHex
import java.nio.charset.Charset
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HMAC-SHA256 of this string keyed by key, returned as the text toHex produces.
 */
fun String.hmac(key: String): String = Mac.getInstance("HmacSHA256").apply {
    init(SecretKeySpec(key.toByteArray(Charset.defaultCharset()), "HmacSHA256"))
}.doFinal(toByteArray(Charset.defaultCharset())).toHex()
