package no.brareren.tv.utils

import android.util.Log
import timber.log.Timber

/**
 * Release logging: only INFO and above reach the system log.
 */
class ProductionTree : Timber.Tree() {

    override fun isLoggable(tag: String?, priority: Int): Boolean = priority >= Log.INFO

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Timber has already appended the stack trace of t to the message.
        Log.println(priority, tag ?: "TvApp", message)
    }
}
