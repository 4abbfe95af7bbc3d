/*
 * Both methods have empty bodies and leave their arguments unchanged.
 */
package no.brareren.tv.utils

import android.app.Application
import okhttp3.OkHttpClient

object FlipperInitializer {

    fun addNetworkInterceptor(httpClient: OkHttpClient.Builder) {
    }

    fun init(app: Application) {
    }
}
