/*
 * Declares the Retrofit calls to the streams API: content lookup by reference number, marking a
 * video-on-demand item as opened, its sync access info, session state by token, and live stream
 * access by entity id. Each suspend call returns the raw Response, so callers must check for
 * success themselves.
 */
package no.brareren.tv.network

import no.brareren.tv.models.AccessInfo
import no.brareren.tv.models.Content
import no.brareren.tv.models.SessionState
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path

interface ApiInterface {

    @GET("api/streams/v1/items/{refNumber}")
    suspend fun getContentInfo(@Path("refNumber") refNumber: String): Response<Content>

    @GET("api/streams/v1/items/{refNumber}/open")
    suspend fun markVODOpen(@Path("refNumber") refNumber: String): Response<ResponseBody>

    @GET("api/streams/v1/items/{refNumber}/sync")
    suspend fun getVODInfo(@Path("refNumber") refNumber: String): Response<AccessInfo>

    @GET("api/streams/v1/sessions/{sessionToken}")
    suspend fun getSessionInfo(@Path("sessionToken") sessionToken: String): Response<SessionState>

    /**
     * The no-cache header asks for fresh access info on every call.
     */
    @GET("api/streams/v1/events/{entityId}")
    @Headers("Cache-Control: no-cache")
    suspend fun getStreamInfo(@Path("entityId") entityId: Long): Response<AccessInfo>

}
