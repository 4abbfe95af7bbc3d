/*
 * Maps the ticket kinds sent by the backend to enum constants. Gson matches the SerializedName
 * values, while of() compares a string case-insensitively against stringValue and falls back to
 * NOT_DEFINED.
 */
package no.brareren.tv.models

import android.util.Log
import com.google.gson.annotations.SerializedName
import java.util.NoSuchElementException

enum class TicketType(val stringValue: String) {
    @SerializedName("VideoOnDemandType")
    VOD("VideoOnDemandType"),
    @SerializedName("StreamType")
    STREAM("StreamType"),
    @SerializedName("OpenBundleType")
    OPEN_BUNDLE("OpenBundleType"),
    @SerializedName("ClosedBundleType")
    CLOSED_BUNDLE("ClosedBundleType"),
    @SerializedName("unknown")
    NOT_DEFINED("NOT_DEFINED");

    override fun toString(): String {
        return stringValue
    }

    companion object {
        /**
         * For example, of("streamtype") returns STREAM, and an unmatched string is logged and
         * yields NOT_DEFINED. For NOT_DEFINED, of() matches "NOT_DEFINED" while Gson reads
         * "unknown".
         */
        fun of(str: String): TicketType {
            return try {
                values().first { it.stringValue.equals(str, true) }
            } catch (e: NoSuchElementException) {
                Log.e("TicketType", "no such element $str", e)
                NOT_DEFINED
            }
        }
    }

}
