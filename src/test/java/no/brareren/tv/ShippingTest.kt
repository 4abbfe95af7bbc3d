/*
 * Drives the app through a cancelled ticket and checks three things: that analytics events and
 * Timber log lines are written as JSON lines into files under elastic/, that those files are
 * uploaded as bulk bodies within a minute, and that a file stays when its upload fails. The first
 * test uses reflection (field, nextUpload) to read each ElasticHelper's scheduled upload, and
 * reads the uploaded bodies back from records/elastic. The second test drives an ElasticHelper
 * directly to check file rotation and pruning. In the first test the order matters: the ticket is
 * entered before logging, so the log lines carry its ref number.
 */
package no.brareren.tv

import android.content.ContextWrapper
import android.os.Build
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import java.io.File
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import no.brareren.tv.elastic.ElasticHelper
import no.brareren.tv.elastic.ElasticTree
import no.brareren.tv.utils.AppAnalytics
import no.brareren.tv.utils.currentCountry
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import timber.log.Timber

class ShippingTest : AppTest() {
    /**
     * Reads a private field declared on [type] itself, not on a subclass of owner, and makes it
     * accessible first.
     */
    private fun field(owner: Any, type: Class<*>, name: String): Any =
        type.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /** Milliseconds until the helper's next upload run. */
    private fun nextUpload(helper: Any) =
        (field(helper, ElasticHelper::class.java, "sendLogsTask") as ScheduledFuture<*>).getDelay(TimeUnit.MILLISECONDS)

    /**
     * Each file under records/elastic is taken as one uploaded body. A missing directory gives an
     * empty list, not null.
     */
    private fun bodies() = File(records, "elastic").listFiles().orEmpty().map { it.readText() }

    @Test
    fun logLinesAndEventsShipEveryMinuteAndStayWhenTheServerFails() {
        // A cancelled ticket ends the lookup on alertFragment with the info "Canceled". That gives
        // a known ALERT event and sets the ref number and entity id that the later log lines are
        // checked for.
        write("items/GONE1.json", """{"ref_number": "GONE1", "ticket_type": "VideoOnDemandType", "entity_id": 301,
            "session_token": "S-GONE1", "valid_from": "${'$'}{now-1d}", "expires_at": "${'$'}{now+30d}", "is_cancelled": true,
            "sources": [{"hls": "https://media.example/hls/vod.m3u8", "title": "Gone"}]}""")
        write("features/GONE1.json", """{"chat": false, "check_session_using_sockets": false}""")
        write("sessions/S-GONE1.json", """{"timeout": 60000}""")
        write("country.json", """{"country": "NO"}""")
        launch()
        waitForScreen("prePageFragment")
        // The country must be known before the ticket is entered, because the event is checked for
        // country NO.
        waitFor("the country") { activity.currentCountry == "NO" }
        activity.findViewById<ImageButton>(R.id.btDone).performClick()
        val field = activity.findViewById<EditText>(R.id.etRefNumber)
        waitFor("the ticket field") { field.isFocused }
        field.setText("GONE1")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitForScreen("alertFragment")

        // The screen's event carries the ticket and the device.
        val event = waitForEvent(AppAnalytics.Event.ALERT, "GONE1")
        assertEquals("301", event.getString("entity_id"))
        assertEquals("Canceled", event.getString("info"))
        assertEquals("NO", event.getString("country"))
        assertEquals(Build.MODEL, event.getString("device_model"))
        assertEquals("${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})", event.getString("os_version"))
        assertEquals("2.0.0 (128)", event.getString("app_version"))
        assertEquals(Locale.getDefault().toString(), event.getString("os_language"))
        assertTrue(event.getString("device_id").isNotBlank())

        // Log lines above VERBOSE, with the ticket on them; 50 lines close a file.
        Timber.v("verbose line")
        // Fifty INFO lines fill exactly one log file. Waiting for "shipped 49" makes sure the last
        // one is on disk before the files are read.
        repeat(50) { Timber.i("shipped $it") }
        val logs = File(activity.filesDir, "elastic/logs")
        waitFor("the log lines") { logs.listFiles()!!.any { it.readText().contains("\"shipped 49\"") } }
        val lines = logs.listFiles()!!.flatMap { it.readLines() }.map { JSONObject(it) }
        // The VERBOSE line must be left out, while the INFO lines are kept.
        assertFalse(lines.any { it.getString("message") == "verbose line" })
        val line = lines.single { it.getString("message") == "shipped 0" }
        assertEquals("I", line.getString("log_level"))
        // The tag is the calling class and method, joined by "::".
        assertEquals("ShippingTest::logLinesAndEventsShipEveryMinuteAndStayWhenTheServerFails", line.getString("tag"))
        assertEquals("GONE1", line.getString("ref_number"))
        assertEquals("301", line.getString("entity_id"))
        // A file left by an earlier run, one line of it cut short.
        File(logs, "logs0-earlier.json").writeText("{\"message\":\"a\"}\n{\"message\":\"cut\n[1]\n")
        // 50 more events close the events file too.
        repeat(50) { AppAnalytics.writeEntry("GONE1", AppAnalytics.Event.NA, "filler") }

        // The app's two helpers upload within a minute; this one a little later, when the server fails.
        val logsHelper = field(Timber.forest().filterIsInstance<ElasticTree>().single(), ElasticTree::class.java, "elasticManager")
        // The two helpers come from private elasticManager fields: one on the single ElasticTree
        // planted in Timber, one on the AppAnalytics object.
        val eventsHelper = field(AppAnalytics, AppAnalytics::class.java, "elasticManager")
        // Waiting until both delays fall below 55 s makes sure both runs come due inside the 65 s
        // wait below.
        waitFor("both uploads due within 55 s") { nextUpload(logsHelper) < 55000 && nextUpload(eventsHelper) < 55000 }
        val keptDir = folder.newFolder("kept")
        val kept = File(keptDir, "elastic/kept/kept0.json").apply { parentFile.mkdirs(); writeText("{}\n") }
        // A third helper whose files dir is a fresh folder. Its only file, kept0.json, holds the
        // single line "{}".
        val keptHelper = ElasticHelper(object : ContextWrapper(activity) { override fun getFilesDir() = keptDir }, "kept")

        // Every file but the one still being written to.
        val logsFiles = logs.listFiles()!!.sortedBy { it.name }.dropLast(1)
        // An uploaded file is deleted, so when none of the closed files remain, their upload has
        // succeeded. The events body must also have been recorded.
        waitFor("the uploads", 65000) {
            logsFiles.none { it.exists() } &&
                bodies().any { it.contains("\"event\":\"ALERT\"") && it.contains("\"ref_num\":\"GONE1\"") }
        }
        // From here uploads are expected to fail: the kept helper's file must survive, and no body
        // for its index may be recorded.
        File(data, "elastic_fail").writeText("")
        // The delay to the next run grows again once a run has ended.
        val due = nextUpload(keptHelper)
        // The delay shrinks as a run nears and jumps ahead once a run ends. So a reading more than
        // 1 s above the earlier one shows a run has finished, for example 40000 before and about
        // 60000 after.
        waitFor("the failing upload", 65000) { nextUpload(keptHelper) > due + 1000 }
        assertTrue(kept.exists())
        assertFalse(bodies().any { it.contains("android-tv-kept") })

        // Builds the bulk action line for an index name; for example, "logs" gives the index
        // android-tv-logs.
        val index = { type: String -> "{\"index\":{\"_index\":\"android-tv-$type\", \"_type\":\"entry\"}}" }
        // In the earlier file, the cut-short line is dropped while "[1]" is kept. Each kept line
        // is preceded by its own action line.
        assertTrue(bodies().contains("{\"lines\": [${index("logs")},\n{\"message\":\"a\"},\n${index("logs")},\n[1]\n]}"))
        val logsBody = JSONObject(bodies().single { it.contains("\"shipped 0\"") }).getJSONArray("lines")
        // Fifty log lines make 100 entries, with an action line at every even position.
        assertEquals(100, logsBody.length())
        for (i in 0 until 100 step 2) {
            assertEquals(JSONObject(index("logs")).toString(), logsBody.getJSONObject(i).toString())
        }
        assertTrue(bodies().any { it.startsWith("{\"lines\": [${index("events")},\n") && it.contains("\"ref_num\":\"GONE1\"") })

        // Writes that fail while the channel is full hold no logging thread, and the lines after them are written.
        logs.deleteRecursively()
        // A plain file in place of the logs directory makes every write of a log file fail.
        logs.writeText("")
        // The lines are logged on a daemon thread. If writes block, join gives up after 10 s and
        // the assertion fails, without the thread keeping the JVM alive.
        val logging = Thread { repeat(30) { Timber.i("while failing $it") } }.apply { isDaemon = true; start() }
        logging.join(10000)
        assertFalse("logging hangs", logging.isAlive)
        // With the directory restored, a new line must be written again.
        logs.delete()
        logs.mkdirs()
        Timber.i("after the failure")
        waitFor("the line after") { logs.listFiles()!!.any { it.readText().contains("\"after the failure\"") } }
    }

    @Test
    fun filesRotateAtFiftyLinesAndPastAHundredTheEldestGoes() {
        val dir = folder.newFolder("files")
        // Only getFilesDir is overridden; the wrapper has no base context.
        val helper = ElasticHelper(object : ContextWrapper(null) { override fun getFilesDir() = dir }, "rules")
        val names = { File(dir, "elastic/rules").list()!!.sorted() }
        // 101 rounds of 50 docs fill 101 files. The sleep keeps their millisecond-based names
        // distinct.
        repeat(101) {
            repeat(50) { helper.writeElasticDoc("{}") }
            // File names carry the millisecond.
            Thread.sleep(2)
        }
        val before = names()
        assertEquals(101, before.size)
        // Doc 5051 opens a 102nd file, and the eldest by name is removed, which leaves 101.
        helper.writeElasticDoc("{}")
        assertEquals(101, names().size)
        assertFalse("the eldest goes", before.first() in names())
    }
}
