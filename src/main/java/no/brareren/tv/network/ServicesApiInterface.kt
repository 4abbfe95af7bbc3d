package no.brareren.tv.network

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Calls on the services host chosen in ApiProvider.getServicesApiInterface.
 */
interface ServicesApiInterface {

    // The answer holds the viewer's country under the "country" key.
    @GET("api/v1/country")
    suspend fun getCountryInfo(): Response<Map<String, String>>

    @POST("api/v1/elastic/bulk")
    suspend fun postElasticData(@Body body: RequestBody): Response<ResponseBody>

}
