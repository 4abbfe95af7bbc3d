package no.brareren.tv.network

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * Calls on the second backend host chosen in ApiProvider.getSecondApiInterface.
 */
interface SecondApiInterface {

    @GET("api/v1/features/{refNumber}")
    suspend fun getFeatures(@Path("refNumber") refNumber: String): Response<Map<String, Boolean>>

}
