/*
 * Retrofit interface for posting event batches to the server.
 */
package transmission

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The upload server's API.
 */
interface TrackerApi {
    /**
     * Returns a Response, so a non-2xx status arrives as a value to inspect rather than as an
     * exception. Network failures still throw.
     */
    @POST("v1/batches")
    suspend fun sendBatch(
        @Header("Authorization") authorization: String,
        @Header("User-Agent") userAgent: String,
        @Body batch: RequestBody
    ): Response<ResponseBody>
}
