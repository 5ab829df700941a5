/*
 * Retrofit call that POSTs one position request to a path chosen per call and returns the raw
 * response with a string body.
 */
package api

import request.PositionRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface PositionApi {
    @POST("{method}")
    suspend fun sendPosition(@Path("method") method: String, @Body request: PositionRequest): Response<String>
}
