/*
 * Adjusts ExoPlayer's load error handling for missing files and HTTP failures and leaves every
 * other case to DefaultLoadErrorHandlingPolicy. Each call logs the data type, load duration and
 * error count.
 */
package no.brareren.tv.utils

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy.LoadErrorInfo
import timber.log.Timber
import java.io.FileNotFoundException

class CustomPolicy : DefaultLoadErrorHandlingPolicy() {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorInfo): Long {
        val dataType = loadErrorInfo.mediaLoadData.dataType
        val loadDurationMs = loadErrorInfo.loadEventInfo.loadDurationMs
        val exception = loadErrorInfo.exception
        val errorCount = loadErrorInfo.errorCount
        Timber.w("getRetryDelayMsFor: $dataType $loadDurationMs $errorCount")
        // C.TIME_UNSET means no retry, so a missing file or an HTTP 400 fails at once; other
        // response codes back off linearly, so the third error waits 15000 ms.
        return when {
            exception is FileNotFoundException -> C.TIME_UNSET
            exception is HttpDataSource.InvalidResponseCodeException -> {
                if (exception.responseCode == 400){
                    C.TIME_UNSET
                } else {
                    (errorCount * 5000).toLong()
                }
            }
            else -> super.getRetryDelayMsFor(loadErrorInfo)
        }
    }

    override fun getBlacklistDurationMsFor(loadErrorInfo: LoadErrorInfo): Long {
        val dataType = loadErrorInfo.mediaLoadData.dataType
        val loadDurationMs = loadErrorInfo.loadEventInfo.loadDurationMs
        val exception = loadErrorInfo.exception
        val errorCount = loadErrorInfo.errorCount
        Timber.w("getBlacklistDurationMsFor $dataType $loadDurationMs $errorCount")
        return when {
            // An HTTP 500 excludes the failing track for 60 seconds; every other case keeps the
            // default exclusion rules.
            exception is HttpDataSource.InvalidResponseCodeException && exception.responseCode == 500 -> 60000L
            else -> super.getBlacklistDurationMsFor(loadErrorInfo)
        }
    }
}
