// Stand-in for com.babylon.certificatetransparency (certificate transparency for OkHttp): a small
// working replacement of the library, written from this app's callers. The certificate logs a real
// check needs can't be reached here, so the interceptor only keeps the host patterns and lets every
// request through.
package com.babylon.certificatetransparency

import okhttp3.Interceptor
import okhttp3.Response

class CTInterceptorBuilder {
    private val includeHosts = mutableSetOf<String>()
    private val excludeHosts = mutableSetOf<String>()

    /** Checks hosts matching this pattern, e.g. "*.example.com". */
    operator fun String.unaryPlus() {
        includeHosts.add(this)
    }

    /** Leaves hosts matching this pattern unchecked. */
    operator fun String.unaryMinus() {
        excludeHosts.add(this)
    }

    fun build(): Interceptor = CertificateTransparencyInterceptor(includeHosts.toSet(), excludeHosts.toSet())
}

class CertificateTransparencyInterceptor(
    val includeHosts: Set<String>,
    val excludeHosts: Set<String>
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}

fun certificateTransparencyInterceptor(init: CTInterceptorBuilder.() -> Unit = {}): Interceptor =
    CTInterceptorBuilder().apply(init).build()
