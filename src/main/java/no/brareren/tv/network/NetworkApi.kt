package no.brareren.tv.network

import java.io.IOException
import no.brareren.tv.models.AccessInfo
import no.brareren.tv.models.Content
import no.brareren.tv.models.SessionState
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response
import timber.log.Timber

/**
 * The app's server calls. An error status, or the IOException that ApiProvider makes of every
 * failure, is thrown as ServerException carrying the text shown to the viewer.
 */
class NetworkApi {

    companion object {
        val instance: NetworkApi by lazy { NetworkApi() }

        // Seconds, for connect, write and read.
        private const val TIMEOUT = 30L
    }

    suspend fun getContentInfo(refNumber: String): Content? =
        call { ApiProvider.getApiInterface(TIMEOUT).getContentInfo(refNumber) }.body()

    suspend fun getFeatures(refNumber: String): Map<String, Boolean>? =
        call { ApiProvider.getSecondApiInterface(TIMEOUT).getFeatures(refNumber) }.body()

    suspend fun getStreamInfo(entityId: Long): AccessInfo? =
        call { ApiProvider.getApiInterface(TIMEOUT).getStreamInfo(entityId) }.body()

    suspend fun getVODInfo(refNumber: String): AccessInfo? =
        call { ApiProvider.getApiInterface(TIMEOUT).getVODInfo(refNumber) }.body()

    suspend fun markVODOpen(refNumber: String): Boolean =
        call { ApiProvider.getApiInterface(TIMEOUT).markVODOpen(refNumber) }.isSuccessful

    suspend fun getSessionState(sessionToken: String): SessionState? =
        call { ApiProvider.getApiInterface(TIMEOUT).getSessionInfo(sessionToken) }.body()

    /**
     * Returns the response whatever its status, so the caller decides what a failed post means.
     */
    suspend fun postElasticData(json: String): Response<ResponseBody> {
        val body = RequestBody.create(MediaType.parse("application/json"), json)
        return call(false) { ApiProvider.getServicesApiInterface(TIMEOUT).postElasticData(body) }
    }

    suspend fun getCountryInfo(): String? =
        call { ApiProvider.getServicesApiInterface(TIMEOUT).getCountryInfo() }.body()?.get("country")

    private suspend fun <T> call(checkStatus: Boolean = true, request: suspend () -> Response<T>): Response<T> {
        val response = try {
            request()
        } catch (e: IOException) {
            throw ServerException(e.message ?: e.toString())
        }
        if (checkStatus && !response.isSuccessful) {
            throw ServerException(errorMessage(response))
        }
        return response
    }

    /**
     * The "message" field of the error body, else the status code.
     */
    private fun errorMessage(response: Response<*>): String {
        val message = try {
            response.errorBody()?.string()?.let { JSONObject(it).optString("message") }
        } catch (e: IOException) {
            Timber.e(e, "Can't read error body")
            null
        } catch (e: JSONException) {
            null
        }
        return if (message.isNullOrEmpty()) "HTTP ${response.code()}" else message
    }
}
