package no.brareren.tv.elastic

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import no.brareren.tv.BuildConfig
import no.brareren.tv.TvApp
import no.brareren.tv.models.Content
import no.brareren.tv.network.GsonDateAdapter
import no.brareren.tv.utils.DeviceUtils
import timber.log.Timber
import java.util.Date

class ElasticTree(val context: Context) : Timber.Tree() {
    private val deviceId = DeviceUtils.getInstanceId() ?: ""

    private val priorityMap = mapOf(
        Pair(Log.VERBOSE, "V"),
        Pair(Log.DEBUG, "D"),
        Pair(Log.INFO, "I"),
        Pair(Log.WARN, "W"),
        Pair(Log.ERROR, "E")
    )

    /**
     * Holds up to 10 entries. Once it is full, send suspends and the logging thread waits for the
     * writer.
     */
    private val mainQueue = Channel<LogEntry>(10)

    /** Set on the consumer's thread while it logs its own failure. */
    private val writing = ThreadLocal<Boolean>()

    private val gson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .registerTypeAdapter(Date::class.java, GsonDateAdapter())
        .create()

    private val elasticManager = ElasticHelper(context, "logs")

    private fun prepareLogEntry(priority: Int, message: String, t: Throwable?): LogEntry {
        // The tag is read from a fixed stack depth, so this must be called directly from log. The
        // tag argument is ignored.
        val tag = StackHelper.getTag(CALL_STACK_INDEX)
        val currentContent: Content? = TvApp.currentContent
        return LogEntry(
            deviceId,
            Build.MODEL,
            "${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})",
            "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
            priorityMap[priority],
            tag,
            currentContent?.refNumber,
            currentContent?.entityId?.toString(),
            message,
            t?.message ?: t?.toString() ?: "",
            "prod",
            "logs.example",
            Date()
        )
    }

    init {
        // A single consumer writes entries one at a time, in the order they were sent.
        GlobalScope.launch(Dispatchers.IO) {
            for (logEntry in mainQueue) {
                try {
                    val json = gson.toJson(logEntry)
                    elasticManager.writeElasticDoc(json)
                } catch (e: Exception) {
                    // This goes through Timber, so it is queued as a new entry on this tree, unless
                    // the channel is full: the consumer can't wait for room that only it makes.
                    writing.set(true)
                    Timber.e(e, "Can't handle log queue")
                    writing.set(false)
                }
            }
        }
    }

    /**
     * Log.ASSERT has no priorityMap entry, so its log level is null.
     */
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // skip VERBOSE
        if (priority > Log.VERBOSE) {
            runBlocking {
                val entry = prepareLogEntry(priority, message, t)
                if (writing.get() == true) mainQueue.trySend(entry) else mainQueue.send(entry)
            }
        }
    }
}

/**
 * Index of the logging caller in the synthetic stack trace, used to build the log tag.
 */
const val CALL_STACK_INDEX = 17
