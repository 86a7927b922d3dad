/*
 * Turns a JSON string into a gzip-compressed OkHttp request body by encoding it as UTF-8,
 * compressing it into an in-memory buffer and wrapping the bytes with an octet-stream media type.
 */
package transmission

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.zip.GZIPOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class BatchCompressor {

    private fun gzip(content: String): ByteArray {
        return try {
            val bos = ByteArrayOutputStream(content.length)
            val gzip = GZIPOutputStream(bos)
            gzip.write(content.toByteArray(Charset.forName("UTF8")))
            // Closing the gzip stream writes its trailer, so the buffer is read only after this
            // call.
            gzip.close()
            val compressed = bos.toByteArray()
            bos.close()
            compressed
        } catch (e: IOException) {
            throw IllegalStateException("IO exception during batch compression")
        }
    }

    fun toRequestBody(json: String): RequestBody {
        val contentGzipped = gzip(json)
        return contentGzipped.toRequestBody("application/octet-stream".toMediaType())
    }
}
