/*
 * Checks the warning shown before a video-on-demand ticket is first watched. It shows the title
 * and a finish-by time taken from expires_at. Pressing "Start watching now" looks the ticket up
 * again: while the item is gone, the unknown-number alert shows and records/opened/FIRST is not
 * created. Once the item is restored, the press marks the ticket opened, plays it, and replaces
 * the warning on the back stack.
 */
package no.brareren.tv

import android.view.View
import android.widget.TextView
import java.io.File
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WarningTest : TicketTest() {
    private fun clickStartWatching() {
        // Finds the text's view, then climbs to its nearest clickable ancestor; the !! fails the
        // test when there is none.
        var view: View? = activity.window.decorView.findViewWithText("Start watching now")
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
    }

    /**
     * Returns the first view that Android's text search finds in this subtree, or null.
     */
    private fun View.findViewWithText(text: String): View? = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()

    @Test
    fun startWatchingMarksTheVodOpenThenPlays() {
        val expiry = Instant.now().plus(20, ChronoUnit.DAYS)
        ticket("FIRST", "VideoOnDemandType", """"title": "Documentary", "valid_from": "${'$'}{now-1d}", "expires_at": "$expiry",
            "sources": [{"hls": "https://media.example/vod.m3u8"}]""")
        write("sync/FIRST.json", """{"valid_from": "${'$'}{now-1d}"}""")
        enter("FIRST")
        waitForScreen("warningFragment")
        waitFor("the warning") { texts().contains("Start watching now") }
        // The expected time uses the default locale with day, month, hour and minute.
        val finishBy = SimpleDateFormat("dd.MM, HH:mm", Locale.getDefault()).format(Date.from(expiry))
        assertEquals("Once you start watching, you must finish by $finishBy", activity.findViewById<TextView>(R.id.tvAlertMessage).text.toString())
        assertEquals("Documentary", activity.findViewById<TextView>(R.id.tvAlertTitle).text.toString())

        // The server no longer knows the ticket: its message is shown and nothing is marked.
        val item = File(data, "items/FIRST.json")
        // The item is saved so that it can be written back after the failed lookup.
        val saved = item.readText()
        item.delete()
        clickStartWatching()
        waitForScreen("alertFragment")
        assertTrue(texts().contains("Unknown reference number FIRST"))
        assertFalse(File(records, "opened/FIRST").exists())

        item.writeText(saved)
        // Popping the alert returns to the warning, which is still on the stack.
        nav.popBackStack()
        waitForScreen("warningFragment")
        waitFor("the warning") { texts().contains("Start watching now") }
        clickStartWatching()
        waitForScreen("exoPlayer2Fragment")
        assertTrue(File(records, "opened/FIRST").exists())
        // The player takes the warning's place, so only the pre-page lies below it.
        assertEquals(listOf("prePageFragment", "exoPlayer2Fragment"), backStack())
    }
}
