/*
 * Covers entering a reference number on the pre-page. A known cancelled ticket brings its
 * features, branding colours and ids into the alert and its ALERT event, while unknown or empty
 * numbers end in the server's message. The second test also clears the stored country before
 * launch and checks that it is still empty after the country request.
 */
package no.brareren.tv

import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import no.brareren.tv.utils.AppAnalytics
import no.brareren.tv.utils.DeviceUtils
import no.brareren.tv.utils.currentCountry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TicketLookupTest : AppTest() {
    /**
     * Looked up on each use rather than held, so it always comes from the current activity.
     */
    private val field get() = activity.findViewById<EditText>(R.id.etRefNumber)

    private fun pressDone() = activity.findViewById<View>(R.id.btDone).performClick()

    @Test
    fun theSecondDoneSendsTheTypedNumberAndTheTicketsDataReachesAlertsAndEvents() {
        // Country SE is what both the version-info alert and the country wait below expect.
        write("country.json", """{"country": "SE"}""")
        write("items/T9CANCEL.json", """{"ref_number": "T9CANCEL", "ticket_type": "VideoOnDemandType",
            "entity_id": 904, "session_token": "S-T9CANCEL", "title": "Gone", "is_cancelled": true,
            "valid_from": "${'$'}{now-1d}", "expires_at": "${'$'}{now+30d}",
            "sources": [{"hls": "https://media.example/hls/vod.m3u8", "title": "Gone"}],
            "branding": {"foreground_color": "#FFEE00", "background_color": "#102030"}}""")
        write("features/T9CANCEL.json", """{"chat": true, "check_session_using_sockets": false}""")
        write("sessions/S-T9CANCEL.json", """{"timeout": 60000}""")
        launch()
        waitForScreen("prePageFragment")
        waitFor("the country") { activity.currentCountry == "SE" }

        activity.findViewById<TextView>(R.id.tvVersionName).performClick()
        // The info alert writes the version as "2.0.0(128)" with no space, unlike the event's
        // app_version field.
        waitForAlert("Instance ID: ${DeviceUtils.getInstanceId()}\nCountry: SE\nApp version: 2.0.0(128)")
        activity.onBackPressedDispatcher.onBackPressed()
        waitForScreen("prePageFragment")

        pressDone()
        idle(1000)
        // The first press of Done only reveals the field, so after a second of idling no item
        // request may have been sent.
        assertFalse(requests().any { "/items/" in it })
        field.setText("T9CANCEL")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitForEvent(AppAnalytics.Event.INQUIRE_REF_NUMBER, "T9CANCEL")

        // The ticket's content is current once it arrives: the alert's event carries its ids.
        val event = waitForAlert("Canceled")
        // Logged requests read as method, host, then path with its query.
        assertTrue(requests().any { it.startsWith("GET tv-backend.example /api/streams/v1/items/T9CANCEL?") })
        assertEquals("T9CANCEL", event.optString("ref_num"))
        assertEquals("904", event.optString("entity_id"))
        // The app's features are replaced by the ticket's features file.
        assertEquals(mapOf("chat" to true, "check_session_using_sockets" to false), TvApp.features)
        val alert = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!.requireView()
        // The branding background colours the alert view, and the foreground colours the message
        // text.
        assertEquals(Color.parseColor("#102030"), (alert.background as ColorDrawable).color)
        assertEquals(Color.parseColor("#FFEE00"), alert.findViewById<TextView>(R.id.tvAlertMessage).currentTextColor)
        // SessionMonitor outlives the app: let its first check end here, not in the next test.
        waitFor("the session check") { requests().any { "/sessions/S-T9CANCEL?" in it } }
        idle(500)
    }

    @Test
    fun wrongAndEmptyNumbersEndInTheServersMessageAndAFailedCountryCallLeavesNoCountry() {
        // The country setter is called on a wrapper with no base context, which clears the value
        // before the app starts.
        ContextWrapper(null).currentCountry = null
        launch()
        waitForScreen("prePageFragment")

        pressDone()
        idle(1000)
        field.setText("T9NOPE")
        // Pressing the Done button, like the editor's Done action, sends the typed number.
        pressDone()
        waitForAlert("Unknown reference number T9NOPE")
        assertEquals("Unknown reference number T9NOPE", waitForEvent(AppAnalytics.Event.WRONG_REF_NUMBER, "T9NOPE").optString("info"))

        activity.onBackPressedDispatcher.onBackPressed()
        waitForScreen("prePageFragment")
        field.setText("")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // An empty number requests the bare items path, and the server's reply text for that path
        // is shown as the alert.
        waitForAlert("The stand-in has nothing for GET tv-backend.example/api/streams/v1/items/")

        assertTrue(requests().any { it.startsWith("GET services.tv-backend.example /api/v1/country?") })
        assertNull(activity.currentCountry)
    }
}
