/*
 * Buffers JSON log lines for one docType in timestamped files under the app's elastic folder and
 * uploads them in the background. writeElasticDoc appends to a current file and starts a new one
 * after MAX_LINES lines or MAX_LIFE_TIME. A single-thread scheduled task periodically bulk-posts
 * every other file through NetworkApi and deletes each file the server accepted. curEntriesFile,
 * curLines and lastTimeFileCreated are shared between the writer and the upload task.
 */
package no.brareren.tv.elastic

import android.content.Context
import kotlinx.coroutines.runBlocking
import no.brareren.tv.network.NetworkApi
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ElasticHelper(
    private val context: Context,
    private val docType: String) {

    // Separate folder per docType inside the elastic folder
    private val elasticFolder = "${context.filesDir.path}/elastic/$docType"
    /**
     * Null until the first write; with "?: 0" a missing time counts as very old, so the age checks
     * pass.
     */
    private var lastTimeFileCreated: Long? = null
    private var curLines = 0

    private var networkApi : NetworkApi = NetworkApi.instance

    private var curEntriesFile: File? = null

    private val scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor()
    private val fileDateFormatter = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.getDefault())

    init {
        File(elasticFolder).mkdirs()
    }

    /**
     * First run after one minute, then one minute after each run ends; runBlocking bridges to the
     * suspend upload.
     */
    private val sendLogsTask = this.scheduleTaskExecutor.scheduleWithFixedDelay({
        runBlocking {
            uploadFiles()
        }
    }, 1, UPLOADING_LOG_INTERVAL, TimeUnit.MINUTES)

    private suspend fun uploadFiles() {
        Timber.v("Upload $docType files")
        curEntriesFile?.apply {
            // Releases a file that has aged out so this pass uploads it and the next write opens a
            // new one.
            if (System.currentTimeMillis() - (lastTimeFileCreated ?: 0) > MAX_LIFE_TIME) {
                curEntriesFile = null
            }
        }
        File(elasticFolder).walkTopDown().filter {
            // walkTopDown also yields the folder itself, and the open file must not be uploaded
            // while still being written.
            it.path != elasticFolder && it.path != curEntriesFile?.path
        }.forEach {
            sendEntries(it)
        }
    }

    fun writeElasticDoc(entry: String) {
        if (curEntriesFile == null || curLines >= MAX_LINES ||
                System.currentTimeMillis() - (lastTimeFileCreated ?: 0) > MAX_LIFE_TIME) {
            // A null listing counts as zero files.
            val filesNum = File(elasticFolder).listFiles()?.size ?: 0
            if (filesNum > MAX_FILES) {
                removeEldest()
            }
            // The zero-padded, most-significant-first timestamp makes name order match creation
            // order.
            curEntriesFile = File("$elasticFolder/$docType${fileDateFormatter.format(Date())}.json")
            curLines = 0
            lastTimeFileCreated = System.currentTimeMillis()
        }

        curEntriesFile?.apply {
            appendText(entry)
            appendText("\n")
            curLines += 1
        }
    }

    private fun removeEldest() {
        // Names carry the creation time, so the first name is the eldest file.
        File(elasticFolder).walkTopDown().filter {
            it.path != elasticFolder && it.path != curEntriesFile?.path
        }.sortedBy { it.name }.first().delete()
    }

    private suspend fun sendEntries(file: File) {
        val res = StringBuilder()
        try {
            // Reads the whole file into memory before building the bulk body.
            val lines = file.bufferedReader().use { it.readLines() }
            res.append("{\"lines\": [")
            var firstLine = true
            lines.forEach { line ->
                if (isJSONValid(line)) {
                    if (!firstLine) {
                        res.append(",\n")
                    }
                    firstLine = false
                    // Each valid line is preceded by its own index action and the pairs are
                    // wrapped in a "lines" array.
                    res.append("{\"index\":{\"_index\":\"android-tv-$docType\", \"_type\":\"entry\"}},\n")
                    res.append(line)
                } else {
                    Timber.w("Invalid JSON: $line")
                }
            }
            res.append("\n]}")
        } catch (e: Exception) {
            Timber.e(e, "Can't read $docType file ${file.name}")
        }
        try {
            val json = res.toString()
            val result = networkApi.postElasticData(json)
            // Files are deleted only on success; otherwise they remain and are retried on the next
            // scheduled run.
            if (result.isSuccessful) {
                file.delete()
            } else {
                Timber.e("Can't send log file ${file.name}")
            }
        } catch (e: Exception) {
            Timber.e(e, "Can't send bulk to elastic")
        }
    }

    /**
     * Accepts a line that parses as either a JSON object or a JSON array.
     */
    fun isJSONValid(test: String): Boolean {
        try {
            JSONObject(test)
        } catch (ex: JSONException) {
            // maybe it's a JSONArray?
            try {
                JSONArray(test)
            } catch (ex1: JSONException) {
                return false
            }
        }
        return true
    }
}

/**
 * A file is rotated once it is older than one minute.
 */
internal val MAX_LIFE_TIME = TimeUnit.MINUTES.toMillis(1)
internal const val MAX_LINES = 50
internal const val MAX_FILES = 100
/**
 * Upload period in minutes, matching the TimeUnit used when scheduling.
 */
internal const val UPLOADING_LOG_INTERVAL = 1L
