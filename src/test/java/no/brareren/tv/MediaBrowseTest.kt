/*
 * Drives the bundle browse screen end to end. It writes a festival bundle ticket, enters it, and
 * reads back the rows, card badges, focus texts and branding through the fragment's adapter and
 * the card views. Helpers look up the current MediaBrowseFragment on every call, because the
 * screen is rebuilt after the player is popped. card() scrolls a card into binding before
 * searching for its view. The first test also checks that returning from the player reads the
 * bundle again and restores the selected card. The second covers a multi-file VOD, an empty bundle
 * and a session alert over it.
 */
package no.brareren.tv

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import java.io.File
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import no.brareren.tv.models.MediaInfo
import no.brareren.tv.ui.BundleCardView
import no.brareren.tv.ui.MediaBrowseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MediaBrowseTest : TicketTest() {
    /**
     * Written into the JSON as a literal start time, not a placeholder, and cut to whole minutes,
     * so the "Live on" text the test formats matches the card's text for the same instant.
     */
    private val soon = Instant.now().plus(45, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MINUTES)
    /**
     * A literal expiry shared by the VODs, so the test can format the same "Expires:" date the
     * card shows.
     */
    private val expiry = Instant.now().plus(30, ChronoUnit.DAYS)

    /**
     * extra must begin with a comma, since it is appended after the sources array. Passing source
     * = "" leaves one empty source object, which is how "Nohls" gets no HLS URL.
     */
    private fun stream(ref: String, start: String, end: String, extra: String = "", source: String = "\"hls\": \"https://media.example/live.m3u8\"") =
        """{"ref_number": "$ref", "ticket_type": "StreamType", "title": "$ref", "entity_id": 1, "start_at": "$start", "end_at": "$end", "sources": [{$source}] $extra}"""

    /**
     * No sources field of its own: each call passes its sources, cancellation flag or
     * expiration_ms through extra.
     */
    private fun vod(ref: String, description: String, validFrom: String, expires: String, extra: String = "") =
        """{"ref_number": "$ref", "ticket_type": "VideoOnDemandType", "title": "$ref", "description": "$description", "valid_from": "$validFrom", "expires_at": "$expires" $extra}"""

    /**
     * Ten items, five streams and five VODs, covering the badge cases. alpha renames one VOD, so a
     * second call shows whether the screen read the bundle again.
     */
    private fun festival(alpha: String) = ticket("FEST", "OpenBundleType", """"title": "Festival", "description": "<p>All of it</p>",
        "branding": {"logo": "https://media.example/logo.png", "foreground_color": "#FF00FF", "background_color": "#102030"}, "items": [
        ${stream("Ended", "\${now-3h}", "\${now-1h}")}, ${stream("Off", "\${now-10m}", "\${now+2h}", ", \"is_cancelled\": true")},
        ${stream("Soon", "$soon", "\${now+3h}")}, ${stream("Nohls", "\${now-20m}", "\${now+2h}", source = "")}, ${stream("Live", "\${now-30m}", "\${now+2h}")},
        ${vod("Gone", "g", "\${now-1d}", "$expiry", ", \"is_cancelled\": true, \"sources\": [{}]")},
        ${vod("Old", "o", "\${now-40d}", "\${now-1d}", ", \"sources\": [{}]")},
        ${vod("Next", "n", "\${now+3h}", "$expiry", ", \"sources\": [{\"duration\": 3600000}]")},
        ${vod("Beta", "b", "\${now-2d}", "$expiry", ", \"expiration_ms\": 172800000, \"first_opened_at\": \"\${now-1h}\", \"sources\": [{\"hls\": \"https://media.example/b.m3u8\", \"duration\": 3024000}]")},
        ${vod(alpha, "a", "\${now-2d}", "$expiry", ", \"sources\": [{\"duration\": 65000}]")}]""")

    /**
     * Looked up on every call because the fragment instance changes after navigation; first{}
     * throws if the browse screen is not shown.
     */
    private fun browser() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.fragments.first { it is MediaBrowseFragment } as MediaBrowseFragment

    /**
     * Pairs each row's header name with its item titles in adapter order, so one equality checks
     * both grouping and sorting.
     */
    private fun rows() = (0 until browser().adapter.size()).map { browser().adapter.get(it) as ListRow }
        .map { row -> row.headerItem.name to (0 until row.adapter.size()).map { (row.adapter.get(it) as MediaInfo).title } }

    /**
     * Depth-first walk of the view tree that collects cards in child order; it does not search
     * below a card for nested cards.
     */
    private fun cards(view: View): List<BundleCardView> = when (view) {
        is BundleCardView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { cards(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Selects the card at [index] of [row] and returns its view. */
    private fun card(row: Int, index: Int): BundleCardView {
        // Selecting the row and item scrolls the card into place; only bound cards exist as views,
        // hence the wait below.
        browser().rowsSupportFragment.setSelectedPosition(row, false, ListRowPresenter.SelectItemViewHolderTask(index))
        val item = (browser().adapter.get(row) as ListRow).adapter.get(index)
        var card: BundleCardView? = null
        // Matched by identity with the adapter item, so a recycled view showing another item is
        // not taken.
        waitFor("card $row/$index") { card = cards(activity.window.decorView).firstOrNull { it.getMediaInfo() === item }; card != null }
        return card!!
    }

    /**
     * Null when the view is not visible, so an expected null means the field is hidden.
     */
    private fun BundleCardView.text(id: Int) = findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /** The visible badge, and whether the thumbnail is greyed. */
    private fun BundleCardView.badge() = "${text(R.id.tvBadge) ?: text(R.id.tvBadge2)}${if (findViewById<ImageView>(R.id.ivThumb).colorFilter != null) " (grey)" else ""}"

    /**
     * The logo view keeps the bundled resource id until a downloaded logo replaces its drawable.
     */
    private fun logoResId() = shadowOf(browser().titleView.findViewById<ImageView>(R.id.ivLogo).drawable).createdFromResId

    @Test
    fun bundleRowsCardsBrandingClickAndRefresh() {
        // Gives the branding logo URL an image file to return.
        File("stubs/data/media/images/logo.png").copyTo(File(data, "media/logo.png"))
        festival("Alpha")
        // Beta's sync answer makes it valid now, and with first_opened_at set the click below
        // takes it to the player.
        write("sync/Beta.json", """{"valid_from": "${'$'}{now-2d}"}""")
        enter("FEST")
        waitForScreen("mediaBrowseFragment")
        // Two rows: streams under "Live", VODs under "Video on demand".
        waitFor("rows") { browser().adapter?.size() == 2 }
        // The expected order is not the JSON order, which lists Ended first and Live last among
        // the streams.
        assertEquals(listOf("Live" to listOf("Live", "Nohls", "Soon", "Ended", "Off"),
            "Video on demand" to listOf("Alpha", "Beta", "Next", "Old", "Gone")), rows())
        // Uses the default locale and the card's pattern, so the strings compare equal.
        val liveOn = "Live on " + SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault()).format(Date.from(soon))
        assertEquals(listOf("LIVE NOW", "EXPIRED (grey)", liveOn, "ENDED (grey)", "CANCELED (grey)"), (0..4).map { card(0, it).badge() })
        // Durations come from the sources: 65000 ms reads 01:05, 3024000 ms reads 50:24, and
        // 3600000 ms gains an hour field as 1:00:00.
        assertEquals(listOf("01:05", "50:24", "1:00:00", "EXPIRED (grey)", "CANCELED (grey)"), (0..4).map { card(1, it).badge() })

        val beta = card(1, 1)
        // Expiration and availability show only on the focused card. The expiration_ms of
        // 172800000 ms is two days, hence "Available for 2 days".
        beta.requestFocus()
        assertEquals("Expires: " + SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date.from(expiry)), beta.text(R.id.tvExpiration))
        assertEquals("Available for 2 days", beta.text(R.id.tvAvailability))
        // Moving focus away hides both fields on Beta; the live card shows neither even when
        // focused.
        card(0, 0).requestFocus()
        assertEquals(listOf(null, null), listOf(R.id.tvExpiration, R.id.tvAvailability).map { beta.text(it) })
        assertEquals(listOf(null, null), listOf(R.id.tvExpiration, R.id.tvAvailability).map { card(0, 0).text(it) })

        // The branding foreground colour is applied both to the header description and to card
        // titles.
        val magenta = Color.parseColor("#FF00FF")
        assertEquals(magenta, browser().titleView.findViewById<TextView>(R.id.tvDescription).currentTextColor)
        // The HTML description appears as plain text, without its paragraph tag.
        assertEquals("All of it", browser().titleView.findViewById<TextView>(R.id.tvDescription).text.toString())
        assertEquals(magenta, beta.findViewById<TextView>(R.id.tvTitle).currentTextColor)
        // The logo is fetched exactly once and then replaces the bundled default.
        waitFor("the logo") { requests("media.example /logo.png") == 1 && logoResId() != R.drawable.brareren_logo_white }

        // A click routes the card's item; coming back reads the bundle again and keeps the card.
        card(1, 1).performClick()
        waitForScreen("exoPlayer2Fragment")
        // The bundle is rewritten while the player is shown, so "Alpha 2" can appear only after a
        // fresh read on return.
        festival("Alpha 2")
        nav.popBackStack()
        // runCatching covers the moment before the rows exist, when rows() would throw.
        waitFor("the new bundle") { runCatching { rows()[1].second[0] == "Alpha 2" }.getOrDefault(false) }
        // Two reads: one on entry and one on return.
        assertEquals(2, requests("/items/FEST?"))
        // Both the row and the item within it must be restored; row 1, card 1 is Beta.
        val selected = { browser().selectedPosition == 1 && (browser().rowsSupportFragment.getRowViewHolder(1) as? ListRowPresenter.ViewHolder)?.selectedPosition == 1 }
        waitFor("the selection", condition = selected)

        // Read again as it was: the title area comes back with its description, and the card stays selected.
        card(1, 1).performClick()
        waitForScreen("exoPlayer2Fragment")
        nav.popBackStack()
        // A third read, with unchanged data.
        waitFor("the same bundle") { requests("/items/FEST?") == 3 }
        // Lets any late rebinding from that read settle before the header is checked.
        idle(1000)
        assertEquals("All of it", browser().titleView.findViewById<TextView>(R.id.tvDescription).text.toString())
        waitFor("the selection", condition = selected)
    }

    @Test
    fun multiFileVodFirstThenItemsAndEmptyBundleWhichAnAlertCanCover() {
        // A VOD with two files and one item: each file becomes its own card, placed ahead of the
        // item.
        ticket("MULTI", "VideoOnDemandType", """"title": "Multi", "description": "same", "valid_from": "${'$'}{now-1d}", "expires_at": "$expiry",
            "sources": [{"title": "Part 1"}, {"title": "Part 2"}], "items": [${vod("Extra", "same", "\${now-1d}", "$expiry", ", \"sources\": [{}]")}]""")
        // An open bundle with no items, guarded by a session token.
        ticket("EMPTY", "OpenBundleType", """"title": "Empty", "session_token": "TOKEN-E", "items": []""")
        // A short timeout, so the next session check soon follows the file's deletion below.
        write("sessions/TOKEN-E.json", """{"timeout": 500}""")
        enter("MULTI")
        waitForScreen("mediaBrowseFragment")
        // One row only: with no streams, no "Live" row is made.
        waitFor("rows") { browser().adapter?.size() == 1 }
        assertEquals(listOf("Video on demand" to listOf("Part 1", "Part 2", "Extra")), rows())
        assertEquals(View.GONE, browser().titleView.findViewById<TextView>(R.id.tvEmptyInfo).visibility)
        // Without branding, the bundled logo stays.
        assertEquals(R.drawable.brareren_logo_white, logoResId())

        enter("EMPTY")
        waitForScreen("mediaBrowseFragment")
        waitFor("the empty text") { texts().contains("This bundle has nothing to watch yet.") }
        // The adapter has zero rows, and the empty-bundle text is shown in their place.
        assertEquals(0, browser().adapter.size())
        // A refused session alerts over the bundle that has no rows.
        File(data, "sessions/TOKEN-E.json").delete()
        waitForScreen("alertFragment")
        assertTrue(texts().contains("Session TOKEN-E is not valid"))
    }
}
