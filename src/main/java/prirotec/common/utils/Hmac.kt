/*
 * Sends data as JSON in an HMAC-signed HTTPS POST and returns the response body. post signs app
 * id, "POST", URL, Unix seconds, a random nonce and the Base64 of the body's md5 string with
 * authApiKey via String.hmac. It then puts the Base64 signature, nonce and seconds into the
 * authorization header. The server can only match the signature if the header carries the same
 * seconds and nonce that were signed.
 */
package prirotec.common.utils

import android.util.Base64
import prirotec.common.utils.extensions.md5
import prirotec.common.utils.extensions.toHex
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.IOException
import java.net.URL
import java.nio.charset.Charset
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection

object Hmac {
    inline fun <reified T> post(url: String,
             data: T,
             authAppId: String,
             authApiKey: String): String? {

        val json = Json.encodeToString(data)
        // Signature and header both use now / 1000, so 1700000123456 ms is sent as 1700000123 in
        // both places.
        val now = System.currentTimeMillis()
        val nonce = UUID.randomUUID()
        val bodyMd5 = json.md5()

        val toSign = (authAppId
                + "POST"
                + url
                + (now / 1000)
                + nonce.toString()
                + Base64.encodeToString(bodyMd5.toByteArray(Charset.defaultCharset()), Base64.NO_WRAP))

        val sig = toSign.hmac(authApiKey)
        val sigEncoded = Base64.encodeToString(sig.toByteArray(Charset.defaultCharset()), Base64.NO_WRAP)

        val authorization = "hmacauth $authAppId:$sigEncoded:$nonce:${now / 1000}"

        try {
            with(URL(url).openConnection() as HttpsURLConnection) {
                addRequestProperty("authorization", authorization)
                requestMethod = "POST"

                doInput = true
                doOutput = true

                outputStream.use { os ->
                    val array = json.toByteArray(Charset.defaultCharset())
                    os.write(array, 0, array.size)
                }

                inputStream.bufferedReader(Charset.defaultCharset()).use {
                    var result = ""
                    // Each line loses leading and trailing characters with code up to space and is
                    // appended with no separator, so a multi-line body comes back as one joined
                    // string.
                    it.forEachLine { line -> result += line.trim { c -> c <= ' ' } }
                    return result
                }
            }
        } catch (e: IOException) {
            // Connect, write and read failures all return null instead of throwing.
            return null
        }
    }
}

/**
 * HMAC-SHA256 of the receiver keyed by key, both encoded in the default charset, turned into a
 * string by toHex.
 */
fun String.hmac(key: String): String = Mac.getInstance("HmacSHA256").apply {
    init(SecretKeySpec(key.toByteArray(Charset.defaultCharset()), "HmacSHA256"))
}.doFinal(toByteArray(Charset.defaultCharset())).toHex()
