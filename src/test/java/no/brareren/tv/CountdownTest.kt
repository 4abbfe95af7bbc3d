/*
 * Checks the countdown screen for both ticket types against stub server data. A stream ticket must
 * show its title, start text and branding colours, and tick each second. It must refetch its event
 * as update_in asks, then move on to the player at zero without keeping the countdown on the back
 * stack. A video-on-demand ticket must count whole days as hours and refresh every 30 s. When a
 * refresh comes back without a start date, it must switch to an alert.
 */
package no.brareren.tv

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.TextView
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.Instant
import java.util.Date
import java.util.Locale
import no.brareren.tv.utils.AppAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CountdownTest : TicketTest() {
    private fun text(id: Int) = activity.findViewById<TextView>(id)

    @Test
    fun streamCountdownTicksRefreshesAndPlaysAtZero() {
        launch()
        waitForScreen("prePageFragment")
        // Fifteen seconds ahead: long enough to watch ticks and refreshes, short enough to reach
        // zero within waitFor's 15 s default.
        val start = inSeconds(15)
        // The ${'$'} escape keeps ${now+2h} as literal text in the JSON, not a Kotlin template.
        ticket("TICK", "StreamType", """"title": "Opening night", "entity_id": 7, "start_at": "$start", "end_at": "${'$'}{now+2h}",
            "sources": [{"hls": "https://media.example/live.m3u8"}], "branding": {"foreground_color": "#FF00FF", "background_color": "#102030"}""")
        write("events/7.json", """{"start_at": "$start", "update_in": 1000}""")
        enter("TICK")
        waitForScreen("countdownFragment")
        waitFor("the start time") { text(R.id.tvStartTime).text.isNotEmpty() }
        assertEquals("Opening night", text(R.id.tvTitle).text.toString())
        // The expected text uses the same pattern and default locale as the screen.
        val starts = SimpleDateFormat("EEEE, dd MMMM yyyy, HH:mm zzzz", Locale.getDefault()).format(Date.from(Instant.parse(start)))
        assertEquals("Starts at $starts", text(R.id.tvStartTime).text.toString())
        assertEquals(Color.parseColor("#FF00FF"), text(R.id.tvStartTime).currentTextColor)
        assertEquals(Color.parseColor("#102030"), (activity.findViewById<android.view.View>(R.id.container).background as ColorDrawable).color)
        waitForEvent(AppAnalytics.Event.COUNTDOWN_SCREEN, "TICK")

        val clock = listOf(R.id.tvHH, R.id.tvMM, R.id.tvSS).map { text(it).text.toString() }
        // The request count is taken before idling, so the two refreshes below are counted from
        // here.
        val fetched = requests("/events/7?")
        idle(1500)
        // With the start under 15 s away, the hours field reads 00.
        assertEquals("00", text(R.id.tvHH).text.toString())
        assertNotEquals(clock, listOf(R.id.tvHH, R.id.tvMM, R.id.tvSS).map { text(it).text.toString() })
        waitFor("two refreshes", 4000) { requests("/events/7?") >= fetched + 2 }

        // At zero the countdown navigates on by itself.
        waitForScreen("exoPlayer2Fragment")
        assertEquals(listOf("prePageFragment", "exoPlayer2Fragment"), backStack())
    }

    @Test
    fun vodCountdownCountsDaysAsHoursRefreshesEvery30sAndAlertsWithoutStartDate() {
        ticket("WAIT", "VideoOnDemandType", """"title": "Premiere", "valid_from": "${'$'}{now+25h}", "expires_at": "${'$'}{now+30d}",
            "sources": [{"hls": "https://media.example/vod.m3u8"}]""")
        write("sync/WAIT.json", """{"valid_from": "${'$'}{now+25h}"}""")
        enter("WAIT")
        waitForScreen("countdownFragment")
        waitFor("the first refresh") { text(R.id.tvStartTime).text.isNotEmpty() }
        waitFor("the clock") { text(R.id.tvMM).text.toString() == "59" }
        assertEquals("24", text(R.id.tvHH).text.toString())
        // At 29.5 s of looper time the count is still 2; the extra second below brings the third
        // fetch, which marks the 30 s period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        idle(500)
        assertEquals(2, requests("/WAIT/sync?"))

        // The next answer has no valid_from.
        write("sync/WAIT.json", """{"chat": false}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitForScreen("alertFragment")
        assertEquals(3, requests("/WAIT/sync?"))
        assertTrue(texts().contains("This ticket has no stream to play."))
    }
}
