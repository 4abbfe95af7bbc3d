package no.brareren.tv

import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import java.io.File
import java.time.Instant

/** Helpers for tests that enter a ticket on the pre-page, as a viewer does. */
abstract class TicketTest : AppTest() {
    /** Writes the item of [ref] (its ticket type and the other JSON [fields]) and its features. */
    fun ticket(ref: String, type: String, fields: String) {
        write("items/$ref.json", """{"ref_number": "$ref", "ticket_type": "$type", $fields}""")
        write("features/$ref.json", """{"chat": false, "check_session_using_sockets": false}""")
    }

    /** Back on the pre-page (launching first), types [ref] and presses Done. */
    fun enter(ref: String) {
        if (runCatching { controller }.isFailure) launch() else nav.popBackStack(R.id.prePageFragment, false)
        waitForScreen("prePageFragment")
        waitFor("the pre-page") { activity.findViewById<EditText>(R.id.etRefNumber)?.isShown == true }
        val field = activity.findViewById<EditText>(R.id.etRefNumber)
        val done = activity.findViewById<ImageButton>(R.id.btDone)
        // The first press only reveals the field; then the field takes the focus.
        if (!field.isFocusable) done.performClick()
        waitFor("the field") { field.isFocused }
        field.setText(ref)
        done.performClick()
    }

    /** The message of the alert that [ref] leads to. */
    fun alertFor(ref: String): String {
        enter(ref)
        waitForScreen("alertFragment")
        idle(200)
        return activity.findViewById<TextView>(R.id.tvAlertMessage).text.toString()
    }

    fun requests(part: String) = File(records, "requests.log").takeIf { it.exists() }?.readLines().orEmpty().count { part in it }

    fun inSeconds(seconds: Long): String = Instant.now().plusSeconds(seconds).toString()
}
