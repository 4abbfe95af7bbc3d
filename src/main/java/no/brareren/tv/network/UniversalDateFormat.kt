package no.brareren.tv.network

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Parses the server's ISO-8601 dates, with or without fractional seconds, ending in Z or a numeric
 * offset (+01, +0100 or +01:00).
 */
object UniversalDateFormat {

    private val ISO_8601 =
        Regex("""(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(?:\.(\d+))?(Z|[+-]\d{2}(?::?\d{2})?)""")

    /**
     * Returns null when the text is not such a date.
     */
    fun parseDate(value: String): Date? {
        val match = ISO_8601.matchEntire(value.trim()) ?: return null
        val (dateTime, fraction, zone) = match.destructured
        // Brought to one form (millis, then +hhmm) that SimpleDateFormat reads alike everywhere.
        val millis = fraction.padEnd(3, '0').take(3)
        val offset = if (zone == "Z") "+0000" else zone.replace(":", "").padEnd(5, '0')
        // A new formatter per call, because SimpleDateFormat is not thread safe.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).apply { isLenient = false }
        return try {
            format.parse("$dateTime.$millis$offset")
        } catch (e: ParseException) {
            null
        }
    }
}
