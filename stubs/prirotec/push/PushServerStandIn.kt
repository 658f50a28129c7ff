// Stands in for the push server behind PLUGIN_PUSH_REGISTER_URL and PLUGIN_PUSH_REPORT_URL: an
// HTTPS server that checks the `authorization: hmacauth appId:signature:nonce:seconds` header
// as Hmac.post signs it, answers 401 to a wrong signature, and records what it gets.
package prirotec.push

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class PushServerStandIn(private val appId: String, @Volatile var apiKey: String) : Dispatcher() {
    /** One request: its path, the status answered and the JSON body. */
    data class Received(val path: String, val status: Int, val body: JsonElement)

    private val received = LinkedBlockingQueue<Received>()
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    /** What a client must trust to reach this server. */
    val clientTrust: HandshakeCertificates =
        HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
    private val server = MockWebServer().also {
        it.dispatcher = this
        it.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    }

    fun start(port: Int) = server.start(port)

    fun stop() = server.shutdown()

    /** The next request, waiting up to 10 s for it; null if none came. */
    fun next(): Received? = received.poll(10, TimeUnit.SECONDS)

    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = request.body.readUtf8()
        val auth = request.getHeader("authorization").orEmpty().removePrefix("hmacauth ").split(":")
        val status = when {
            auth.size != 4 || auth[0] != appId || auth[1] != signature(request, body, auth[2], auth[3]) -> 401
            request.path != "/register" && request.path != "/report" -> 404
            else -> 200
        }
        received.add(Received(request.path!!, status, Json.parseToJsonElement(body)))
        return MockResponse().setResponseCode(status)
    }

    // appId + method + URL + seconds + nonce + Base64(MD5 hex of the body), HMAC-SHA256 keyed by
    // the API key, as hex text, then Base64 of that text.
    private fun signature(request: RecordedRequest, body: String, nonce: String, seconds: String): String {
        val md5 = hex(MessageDigest.getInstance("MD5").digest(body.toByteArray()))
        val toSign = appId + request.method + request.requestUrl + seconds + nonce + base64(md5)
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(apiKey.toByteArray(), "HmacSHA256")) }
        return base64(hex(mac.doFinal(toSign.toByteArray())))
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
}
