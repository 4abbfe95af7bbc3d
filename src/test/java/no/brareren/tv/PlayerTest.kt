/*
 * PlayerAppTest writes a ticket's item, features and access-info files, then types its reference
 * on the pre-page as a viewer would. PlayerTest inspects the player screen through reflection on
 * the fragment's private fields. The first test builds an HLS VOD with a subtitles rendition. It
 * drives play, seek, captions and chat through the glue's actions, then checks the analytics
 * events and the player's release on leaving. The second test calls CustomPolicy directly with
 * made-up load errors and checks its retry delays and exclusion times.
 */
package no.brareren.tv

import android.view.View
import android.widget.EditText
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy.LoadErrorInfo
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import no.brareren.tv.exo.VideoPlayerGlue
import no.brareren.tv.ui.AppPlaybackControlsRow
import no.brareren.tv.ui.ExoPlayer2Fragment
import no.brareren.tv.utils.AppAnalytics.Event
import no.brareren.tv.utils.CustomPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Tickets typed on the pre-page as a viewer does; shared by the player, chat and session tests. */
abstract class PlayerAppTest : AppTest() {
    /**
     * Lets the templates below write literal ${now...} placeholders without escaping each dollar
     * sign.
     */
    private val d = "$"

    /** A live stream (entity [id]) or an opened VOD, with its features and access info. */
    fun ticket(
        ref: String, id: Int, source: String, stream: Boolean = true, token: String? = null,
        chat: Boolean = false, sockets: Boolean = false, start: String = "-10m"
    ) {
        // Streams start at now plus start and end two hours from now. VODs have been valid for a
        // day, expire in 30 days and were opened an hour ago.
        val dates = if (stream) """"start_at": "$d{now$start}", "end_at": "$d{now+2h}""""
        else """"valid_from": "$d{now-1d}", "expires_at": "$d{now+30d}", "first_opened_at": "$d{now-1h}""""
        val type = if (stream) "StreamType" else "VideoOnDemandType"
        // session_token is left out entirely when token is null.
        write("items/$ref.json", """{"ref_number": "$ref", "ticket_type": "$type", "entity_id": $id, "title": "Show $ref",
            ${token?.let { "\"session_token\": \"$it\"," } ?: ""} $dates, "sources": [{$source}]}""")
        write("features/$ref.json", """{"chat": $chat, "check_session_using_sockets": $sockets}""")
        // Streams are answered under events/<entity id> and VODs under sync/<ref>; the dates
        // repeat those in the item.
        write(if (stream) "events/$id.json" else "sync/$ref.json", """{$dates, "update_in": 30000, "chat": $chat}""")
    }

    /**
     * Copies each named file from the repository's HLS folder into the served media folder; copyTo
     * throws if the target already exists.
     */
    fun copyMedia(vararg names: String) = names.forEach { File("stubs/data/media/hls/$it").copyTo(File(data, "media/hls/$it")) }

    /** Launches the app and types [ref] on the pre-page; the first Done only plays the animation. */
    fun openTicket(ref: String, screen: String = "exoPlayer2Fragment") {
        launch()
        waitForScreen("prePageFragment")
        activity.findViewById<View>(R.id.btDone).performClick()
        // Gives the animation time to finish before the real entry.
        idle(1000)
        typeTicket(ref, screen)
    }

    fun typeTicket(ref: String, screen: String = "exoPlayer2Fragment") {
        // Works only on the pre-page, where etRefNumber and btDone exist.
        activity.findViewById<EditText>(R.id.etRefNumber).setText(ref)
        activity.findViewById<View>(R.id.btDone).performClick()
        waitForScreen(screen)
    }

    /**
     * getDeclaredField searches only the object's own class, not its superclasses, and throws
     * NoSuchFieldException for an unknown name; the cast is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /**
     * Counts log lines that contain part as a substring, so a short path also matches longer ones.
     */
    fun requests(part: String) = File(records, "requests.log").readLines().count { part in it }

    fun back() = activity.onBackPressedDispatcher.onBackPressed()

    /**
     * Returns the first element of type T and throws NoSuchElementException when there is none,
     * which the captions wait catches with runCatching.
     */
    inline fun <reified T> ObjectAdapter.find(): T = (0 until size()).map { get(it) }.filterIsInstance<T>().first()
}

class PlayerTest : PlayerAppTest() {
    @Test
    fun vodPlaysItsHlsStreamUnderTheGlueAndIsReleasedOnStop() {
        copyMedia("seg0.mp3", "seg1.mp3", "seg2.mp3")
        // Thirty segments of 1.008 s give 30.24 s, the 30240 ms duration asserted below; the names
        // cycle over the three copied files.
        val segments = (0 until 30).joinToString("") { "#EXTINF:1.008,\nseg${it % 3}.mp3\n" }
        write("media/hls/long.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n$segments#EXT-X-ENDLIST\n")
        // One subtitle segment spanning the whole 30.24 s.
        write("media/hls/subs.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:31\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:30.24,\nsubs.vtt\n#EXT-X-ENDLIST\n")
        write("media/hls/subs.vtt", "WEBVTT\n\n00:00.000 --> 00:02.000\nHello\n")
        // A master playlist with one audio variant and an autoselected English subtitles group.
        write("media/hls/cc.m3u8", """#EXTM3U
#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="subs",NAME="English",LANGUAGE="en",AUTOSELECT=YES,URI="subs.m3u8"
#EXT-X-STREAM-INF:BANDWIDTH=32000,CODECS="mp4a.40.34",SUBTITLES="subs"
long.m3u8
""")
        // No session token: no session check either.
        ticket("PLAYVOD", 301, """"hls": "https://media.example/hls/cc.m3u8", "dash": "https://media.example/x.mpd"""", stream = false)
        openTicket("PLAYVOD")
        waitFor("playlist") { requests("GET media.example /hls/cc.m3u8") == 1 }
        assertEquals(0, requests("/x.mpd"))
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.fragments[0] as ExoPlayer2Fragment
        val glue = fragment.field<VideoPlayerGlue>("glue")
        val player = fragment.field<SimpleExoPlayer>("player")
        assertTrue(texts().contains("Show PLAYVOD"))
        // Chat is off: the panel starts hidden.
        assertEquals(View.GONE, fragment.field<View>("chatPanel").visibility)

        val primary = glue.controlsRow.primaryActionsAdapter
        waitFor("playing") { player.isPlaying }
        // Pauses once playback has started; the two events confirm play, then pause.
        glue.onActionClicked(primary.find<PlaybackControlsRow.PlayPauseAction>())
        waitForEvent(Event.VOD_PLAY, "PLAYVOD")
        waitForEvent(Event.VOD_PAUSE, "PLAYVOD")

        // Fast-forward and rewind by 10 s, clamped at the duration and at 0.
        repeat(4) { glue.onActionClicked(primary.find<PlaybackControlsRow.FastForwardAction>()) }
        // From any start, four 10 s steps pass 30240 ms, so the position stops at the end; four
        // back steps totalling 40 s then stop at 0.
        assertEquals(30240, player.currentPosition)
        repeat(4) { glue.onActionClicked(primary.find<PlaybackControlsRow.RewindAction>()) }
        assertEquals(0, player.currentPosition)

        // The subtitles rendition brings the captions button, which toggles the text renderer.
        waitFor("captions button") { runCatching { primary.find<PlaybackControlsRow.ClosedCaptioningAction>() }.isSuccess }
        // Index of the text renderer, used to read the selector's parameters.
        val text = (0 until player.rendererCount).first { player.getRendererType(it) == C.TRACK_TYPE_TEXT }
        val selector = glue.trackSelector!!
        val groups = selector.currentMappedTrackInfo!!.getTrackGroups(text)
        // The first click enables the text renderer with an override on its groups; the second
        // disables it and clears the override.
        glue.onActionClicked(primary.find<PlaybackControlsRow.ClosedCaptioningAction>())
        assertFalse(selector.parameters.getRendererDisabled(text))
        assertTrue(selector.parameters.hasSelectionOverride(text, groups))
        glue.onActionClicked(primary.find<PlaybackControlsRow.ClosedCaptioningAction>())
        assertTrue(selector.parameters.getRendererDisabled(text))
        assertFalse(selector.parameters.hasSelectionOverride(text, groups))

        // The chat action shows, then hides the panel.
        val chat = glue.controlsRow.secondaryActionsAdapter.find<AppPlaybackControlsRow.ChatAction>()
        glue.onActionClicked(chat)
        assertEquals(View.VISIBLE, fragment.field<View>("chatPanel").visibility)
        waitForEvent(Event.SHOW_CHAT, "PLAYVOD")
        glue.onActionClicked(chat)
        assertEquals(View.GONE, fragment.field<View>("chatPanel").visibility)
        waitForEvent(Event.HIDE_CHAT, "PLAYVOD")

        // Leaving the screen stops and releases the player.
        val stops = { events().count { it.optString("event") == "VOD_STOP" && it.optString("ref_num") == "PLAYVOD" } }
        // Taken before leaving, so stop events logged earlier cannot satisfy the wait.
        val before = stops()
        back()
        waitForScreen("prePageFragment")
        // The fragment clears its player field, while the instance held here shows it went idle.
        assertNull(fragment.field<SimpleExoPlayer?>("player"))
        assertEquals(Player.STATE_IDLE, player.playbackState)
        waitFor("stop event") { stops() > before }
        assertEquals(0, requests("/sessions/"))
    }

    @Test
    fun customPolicyRetriesAndExcludesByResponse() {
        val spec = DataSpec(android.net.Uri.parse("https://media.example/a.ts"))
        // Builds a load error for the given exception and attempt count on one media chunk.
        fun info(e: IOException, count: Int) = LoadErrorInfo(LoadEventInfo(1, spec, 0), MediaLoadData(C.DATA_TYPE_MEDIA), e, count)
        // An HTTP error with the given status, no message and no headers.
        fun http(code: Int) = InvalidResponseCodeException(code, null, emptyMap(), spec)
        val policy = CustomPolicy()
        // From getRetryDelayMsFor, C.TIME_UNSET marks the error as fatal, so a missing file and a
        // 400 are never retried.
        assertEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(info(FileNotFoundException(), 1)))
        assertEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(info(http(400), 1)))
        // Other errors get a delay that depends on the status and attempt: 15 s for a third 404, 5
        // s for a first 503, 1 s for a plain IO error.
        assertEquals(15000, policy.getRetryDelayMsFor(info(http(404), 3)))
        assertEquals(5000, policy.getRetryDelayMsFor(info(http(503), 1)))
        assertEquals(1000, policy.getRetryDelayMsFor(info(IOException(), 2)))
        // A 500 excludes the track for a minute; TIME_UNSET for a 502 means no exclusion.
        assertEquals(60000, policy.getBlacklistDurationMsFor(info(http(500), 1)))
        assertEquals(C.TIME_UNSET, policy.getBlacklistDurationMsFor(info(http(502), 1)))
    }
}
