/*
 * Builds Retrofit clients for three backend hosts that share one setup. Every request gets device,
 * version, locale and API-level query parameters plus JSON headers, and the connect, write and
 * read timeouts are given in seconds. Certificate transparency is checked on the network layer,
 * and a Gson converter maps snake_case keys and reads dates through GsonDateAdapter. Each public
 * getter builds a new OkHttpClient and Retrofit instance for its timeout.
 */
package no.brareren.tv.network

import com.babylon.certificatetransparency.certificateTransparencyInterceptor
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import java.io.IOException
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException
import no.brareren.tv.BuildConfig
import no.brareren.tv.R
import no.brareren.tv.TvApp
import no.brareren.tv.utils.DeviceUtils
import no.brareren.tv.utils.FlipperInitializer
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

object ApiProvider {

    private val TIME_UNIT = TimeUnit.SECONDS

    /**
     * Rewrites the URL of each request sent through these clients to add udid, app version, locale
     * and api_v=2. It turns any failure into an IOException, so callers deal with a single
     * exception type. An unverified SSL peer gets the localized untrusted-connection message
     * instead of the raw error text.
     */
    private val defaultParams = Interceptor { chain ->
        val url: HttpUrl = chain.request().url().newBuilder().apply {
            // append default params
            addQueryParameter("udid", DeviceUtils.getInstanceId())
            addQueryParameter("v", "android-tv ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            addQueryParameter("locale", Locale.getDefault().language)
            addQueryParameter("api_v", "2")
        }.build()
        val request = chain.request()
                .newBuilder()
                .url(url)
        request.addHeader("Content-Type", "application/json")
        request.addHeader("Accept", "application/json")
        try {
            chain.proceed(request.build())
        } catch (e: Throwable) {
            Timber.e(e, "Network interceptor error for " + chain.request().url())
            if (e is SSLPeerUnverifiedException) {
                throw IOException(TvApp.appContext.getString(R.string.STR_UNTRUSTED_CONNECTION))
            }
            throw IOException(e.message ?: e.toString())
        }
    }

    fun getApiInterface(timeout: Long): ApiInterface {
        return getInterface("tv-backend.example", timeout).create(ApiInterface::class.java)
    }

    fun getSecondApiInterface(timeout: Long): SecondApiInterface {
        return getInterface("second.tv-backend.example", timeout).create(SecondApiInterface::class.java)
    }

    fun getServicesApiInterface(timeout: Long): ServicesApiInterface {
        return getInterface("services.tv-backend.example", timeout).create(ServicesApiInterface::class.java)
    }

    private fun getInterface(baseUrl: String, timeout: Long): Retrofit {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        }
        // The plus entry turns on the transparency check for hosts that match the wildcard, and
        // the minus entry leaves that one host out.
        val interceptor = certificateTransparencyInterceptor {
            +"*.tv-backend.example"
            -"legacy.babylonhealth.com"
        }


        // The single timeout value applies separately to connect, write and read, so passing 30
        // allows 30 seconds for each phase.
        val httpClient: OkHttpClient.Builder = OkHttpClient.Builder()
                .connectTimeout(timeout, TIME_UNIT)
                .writeTimeout(timeout, TIME_UNIT)
                .readTimeout(timeout, TIME_UNIT)
                .addInterceptor(defaultParams)

        FlipperInitializer.addNetworkInterceptor(httpClient)
        // As a network interceptor, the transparency check runs after a connection is made, so it
        // can inspect that connection's certificates.
        httpClient.addNetworkInterceptor(interceptor)

        val builder = Retrofit.Builder()
                .baseUrl("https://${baseUrl}/")
                .addConverterFactory(
                    GsonConverterFactory.create(
                            GsonBuilder().apply {
                                // Kotlin camelCase properties match snake_case JSON keys, so
                                // entityId is read from entity_id.
                                setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                                registerTypeAdapter(Date::class.java, GsonDateAdapter())
                            }.create()
                    )
                )

                .client(httpClient.build())

        return builder.build()
    }


}
