// Stands in for the video ID upload server that UploadFragment posts to: a local HTTP server
// (MockWebServer) that reads the multipart form, records the parts it got and answers a msgCode
// computed from them.
package stubs

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.LinkedBlockingQueue

class VideoUploadServer : Dispatcher() {
    /** One received form: its text fields, and the videoData part's type and size. */
    data class Upload(val fields: Map<String, String>, val videoType: String?, val videoBytes: Long)

    val uploads = LinkedBlockingQueue<Upload>()
    private val server = MockWebServer().also { it.dispatcher = this }

    /** Starts listening on localhost and returns the upload URL. */
    fun start(): String = server.url("/videoid/upload").toString()

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return answer(400, "ERROR_INVALID_REQUEST")
        val fields = mutableMapOf<String, String>()
        var videoType: String? = null
        var videoBytes = 0L
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
                if (name == "videoData") {
                    videoType = part.headers["Content-Type"]
                    videoBytes = part.body.readByteString().size.toLong()
                } else if (name != null) {
                    fields[name] = part.body.readUtf8()
                }
            }
        }
        uploads.add(Upload(fields, videoType, videoBytes))
        return answer(200, if (videoType == "video/mp4" && videoBytes > 0) "SUCCESS" else "ERROR_INVALID_FILE_FORMAT")
    }

    private fun answer(code: Int, msgCode: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody("{\"msgCode\":\"$msgCode\"}")
}
