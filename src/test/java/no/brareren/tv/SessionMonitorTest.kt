package no.brareren.tv

import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import no.brareren.tv.models.SessionMonitor
import no.brareren.tv.stub.StubServer
import no.brareren.tv.utils.AppAnalytics.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

class SessionMonitorTest : PlayerAppTest() {
    /** When the next session check is due, in ms from now; null when none is scheduled. */
    private fun nextCheckIn(): Long? {
        val check = SessionMonitor.instance.field<Runnable>("checkRunnable")
        var message = Looper.getMainLooper().queue.field<Message?>("mMessages")
        while (message != null && message.callback !== check) message = message.field("next")
        return message?.let { it.field<Long>("when") - SystemClock.uptimeMillis() }
    }

    /** Has the stand-in run [wait] with each request's path after answering it, before the answer goes out; returns the undo. */
    private fun hold(wait: (String) -> Unit): () -> Unit {
        val server = StubServer.field<MockWebServer>("server")
        val stub = server.field<Dispatcher>("dispatcher")
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = stub.dispatch(request).also { wait(request.path) }
        })
        return { server.setDispatcher(stub) }
    }

    private fun waitForAlert(text: String) {
        waitForScreen("alertFragment")
        assertEquals(listOf("prePageFragment", "alertFragment"), backStack())
        assertTrue(texts().toString(), texts().contains(text))
    }

    @Test
    fun restChecksRunAtOnceThenAfterTheServersTimeoutUntilThePrePage() {
        // A VOD with only DASH: the player loads the manifest, and CustomPolicy waits 5 s before
        // retrying its 404 (the default policy would retry at once).
        ticket("DASH1", 501, """"dash": "https://media.example/dash/missing.mpd"""", stream = false, token = "TOKEN-A")
        write("sessions/TOKEN-A.json", """{"timeout": 1000}""")
        openTicket("DASH1")
        waitFor("first check", 1000) { requests("/sessions/TOKEN-A?") >= 1 }
        waitFor("manifest") { requests("GET media.example /dash/missing.mpd") >= 1 }
        waitFor("second check", 3000) { requests("/sessions/TOKEN-A?") >= 2 }
        assertEquals(1, requests("/dash/missing.mpd"))
        assertFalse(StubServer.isJoined("item:DASH1"))

        // A check still in flight when the pre-page stops monitoring schedules no other.
        val held = CountDownLatch(1)
        hold { if ("/sessions/" in it) held.await(15, TimeUnit.SECONDS) }
        val before = requests("/sessions/TOKEN-A?")
        waitFor("a check in flight", 3000) { requests("/sessions/TOKEN-A?") > before }
        back()
        waitForScreen("prePageFragment")
        held.countDown()
        idle(500)
        assertNull(nextCheckIn())
        val checks = requests("/sessions/TOKEN-A?")
        idle(1500)
        assertEquals(checks, requests("/sessions/TOKEN-A?"))
        assertNull(nextCheckIn())

        // Typed again; a failed check then shows the server's message over the player.
        typeTicket("DASH1")
        File(data, "sessions/TOKEN-A.json").delete()
        waitForAlert("Session TOKEN-A is not valid")
    }

    @Test
    fun withoutATimeoutTheNextCheckWaitsAMinuteAndAnEmptyAnswerAlertsOverTheCountdown() {
        ticket("REST2", 502, """"hls": "https://media.example/hls/live.m3u8"""", token = "TOKEN-B", start = "+30m")
        write("sessions/TOKEN-B.json", "{}")
        openTicket("REST2", "countdownFragment")
        waitFor("next check") { (nextCheckIn() ?: 0) > 0 }
        assertEquals(1, requests("/sessions/TOKEN-B?"))
        assertTrue("${nextCheckIn()}", nextCheckIn()!! in 59_000..60_000)

        write("sessions/TOKEN-B.json", "null")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        waitForAlert("Your session was interrupted.")
        assertEquals(2, requests("/sessions/TOKEN-B?"))
    }

    @Test
    fun socketModeJoinsTheItemChannelAndEndSessionAlerts() {
        // A playlist that can't be parsed is not retried: the player goes idle.
        write("media/hls/broken.m3u8", "not a playlist")
        ticket("SOCK1", 503, """"hls": "https://media.example/hls/broken.m3u8"""", token = "TOKEN-C", sockets = true)
        write("sessions/TOKEN-C.json", """{"timeout": 1000}""")
        openTicket("SOCK1")
        waitForEvent(Event.STREAM_IDLE, "SOCK1")
        waitFor("item channel") { StubServer.isJoined("item:SOCK1") }
        assertEquals(1, StubServer.relay("item:SOCK1", "end_session", "{}"))
        waitForAlert("Your session was interrupted.")
        // One mode at a time: no REST checks.
        assertEquals(0, requests("/sessions/TOKEN-C"))

        back()
        waitForScreen("prePageFragment")
        waitFor("item channel left") { !StubServer.isJoined("item:SOCK1") }
    }

    @Test
    fun aRefusedSessionAlertsWhicheverAnswerComesFirstAndALateRouteIsDropped() {
        // No sessions file: the first check, made at once, is refused. The stand-in holds each
        // answer until the test lets it go: the refusal first, then the access info, or the other way.
        ticket("LATE1", 504, """"hls": "https://media.example/hls/live.m3u8"""", token = "TOKEN-D")
        // A VOD never opened, which would go to the warning.
        write("items/LATE2.json", """{"ref_number": "LATE2", "ticket_type": "VideoOnDemandType", "title": "Show LATE2",
            "session_token": "TOKEN-D", "expires_at": "${'$'}{now+30d}", "sources": [{"hls": "https://media.example/hls/live.m3u8"}]}""")
        write("features/LATE2.json", """{"chat": false, "check_session_using_sockets": false}""")
        write("sync/LATE2.json", """{"valid_from": "${'$'}{now-1d}"}""")
        var session = CountDownLatch(1)
        var access = CountDownLatch(1)
        val release = hold { path ->
            if ("/sessions/" in path) session.await(15, TimeUnit.SECONDS)
            if (path.contains(Regex("/events/|/sync"))) access.await(15, TimeUnit.SECONDS)
        }
        try {
            launch()
            waitForScreen("prePageFragment")
            activity.findViewById<View>(R.id.btDone).performClick()
            idle(1000)
            for ((ref, refusalFirst) in listOf("LATE1" to true, "LATE2" to true, "LATE1" to false)) {
                session = CountDownLatch(1)
                access = CountDownLatch(1)
                val checks = requests("/sessions/TOKEN-D")
                activity.findViewById<EditText>(R.id.etRefNumber).setText(ref)
                activity.findViewById<View>(R.id.btDone).performClick()
                waitFor("both requests") { requests("/sessions/TOKEN-D") > checks && requests(if (ref == "LATE1") "/events/504" else "/LATE2/sync") > 0 }
                // The main looper stands still while both answers reach its queue, in this order. Access
                // first: the route to the player is taken, and the refusal reaches the pre-page it left.
                (if (refusalFirst) listOf(session, access) else listOf(access, session)).forEach {
                    it.countDown()
                    Thread.sleep(500)
                }
                waitForScreen("alertFragment")
                idle(1000)
                assertEquals("$ref $refusalFirst", listOf("prePageFragment", "alertFragment"), backStack())
                assertTrue(texts().toString(), texts().contains("Session TOKEN-D is not valid"))
                back()
                waitForScreen("prePageFragment")
            }
        } finally {
            release()
        }
    }
}
