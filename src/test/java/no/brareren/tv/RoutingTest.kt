/*
 * Checks where each ticket leads once its reference is entered: the player, a countdown, a
 * warning, the browse screen, or an alert with a given text. Helpers write stream and VOD tickets
 * around a shared one-source HLS list. The events/ and sync/ files supply the access info that
 * some routes read.
 */
package no.brareren.tv

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class RoutingTest : TicketTest() {
    /**
     * One playable HLS source, the default for both helpers.
     */
    private val hls = """[{"hls": "https://media.example/hls/live.m3u8"}]"""

    private fun stream(ref: String, id: Int, start: String, end: String, sources: String = hls) =
        ticket(ref, "StreamType", """"entity_id": $id, "title": "$ref show", "start_at": "$start", "end_at": "$end", "sources": $sources""")

    /**
     * fields goes last and must be JSON fields without a leading comma.
     */
    private fun vod(ref: String, fields: String, sources: String = hls) =
        ticket(ref, "VideoOnDemandType", """"title": "$ref", "sources": $sources, $fields""")

    @Test
    fun streamsRouteByTheirTimes() {
        // Cut to whole minutes, as the alert shows only hours and minutes.
        val later = Instant.now().plus(3, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MINUTES)
        stream("LIVE", 1, "\${now-30m}", "\${now+2h}")
        write("events/1.json", """{"start_at": "${'$'}{now-30m}"}""")
        stream("ENDED", 2, "\${now-3h}", "\${now-1h}")
        // A source without hls, and an empty source list, are both refused with the same "Expired"
        // alert as an ended stream.
        stream("NOHLS", 3, "\${now-30m}", "\${now+2h}", """[{"title": "no stream"}]""")
        stream("NOSOURCE", 6, "\${now-30m}", "\${now+2h}", "[]")
        // Starting three days away leads to an alert, not a countdown.
        stream("LATER", 4, later.toString(), "\${now+4d}")
        // Starting in 45 minutes leads to the countdown screen.
        stream("SOON", 5, "\${now+45m}", "\${now+2h}")
        write("events/5.json", """{"start_at": "${'$'}{now+45m}"}""")

        enter("LIVE")
        waitForScreen("exoPlayer2Fragment")
        // The live stream's access info is read exactly once.
        assertEquals(1, requests("/api/streams/v1/events/1?"))
        assertEquals("Expired", alertFor("ENDED"))
        assertEquals("Expired", alertFor("NOHLS"))
        assertEquals("Expired", alertFor("NOSOURCE"))
        val starts = SimpleDateFormat("EEEE, dd MMMM yyyy, HH:mm", Locale.getDefault()).format(Date.from(later))
        assertEquals("LATER show\nStarts at $starts\nThe stream has not started yet.", alertFor("LATER"))
        // The distant stream is refused from its ticket alone, without reading its access info.
        assertEquals(0, requests("/events/4"))
        enter("SOON")
        waitForScreen("countdownFragment")
    }

    @Test
    fun vodsBundlesAndOtherTicketsRoute() {
        // Cancelled and expired: the cancellation wins.
        vod("GONE", """"is_cancelled": true, "expires_at": "${'$'}{now-1d}"""")
        vod("OLD", """"expires_at": "${'$'}{now-1d}"""")
        vod("NEW", """"expires_at": "${'$'}{now+30d}"""")
        // Opened before, so it goes to the player; NEW, never opened, goes to the warning.
        vod("SEEN", """"first_opened_at": "${'$'}{now-2h}"""")
        vod("NEXT", """"valid_from": "${'$'}{now+3h}"""")
        write("sync/NEW.json", """{"valid_from": "${'$'}{now-1d}"}""")
        write("sync/SEEN.json", """{"valid_from": "${'$'}{now-1d}"}""")
        write("sync/NEXT.json", """{"valid_from": "${'$'}{now+3h}"}""")
        // Two sources make a VOD open in the browse screen as separate parts.
        vod("MULTI", """"description": "two parts"""", """[{"hls": "https://media.example/a.m3u8"}, {"hls": "https://media.example/b.m3u8"}]""")
        ticket("BOX", "ClosedBundleType", """"title": "Box", "items": []""")
        vod("BARE", """"description": "nothing"""", "[]")
        // An unknown ticket type, like a VOD without sources, gets the no-stream alert.
        ticket("ODD", "PodcastType", """"title": "Odd", "sources": $hls""")

        assertEquals("Canceled", alertFor("GONE"))
        assertEquals("Expired", alertFor("OLD"))
        enter("NEW")
        waitForScreen("warningFragment")
        assertEquals(1, requests("/api/streams/v1/items/NEW/sync?"))
        enter("SEEN")
        waitForScreen("exoPlayer2Fragment")
        enter("NEXT")
        waitForScreen("countdownFragment")
        waitFor("the countdown") { texts().any { it.startsWith("Starts at") } }
        enter("MULTI")
        waitForScreen("mediaBrowseFragment")
        enter("BOX")
        waitForScreen("mediaBrowseFragment")
        assertEquals("This ticket has no stream to play.", alertFor("BARE"))
        assertEquals("This ticket has no stream to play.", alertFor("ODD"))
    }
}
