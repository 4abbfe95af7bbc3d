/*
 * Parcelable access timing for content: startDate returns startAt for streams and validFrom
 * otherwise, and empty() builds an instance that isEmpty treats as empty.
 */
package no.brareren.tv.models

import android.os.Parcelable
import java.util.Date
import kotlinx.parcelize.Parcelize

@Parcelize
data class AccessInfo(
    var mediaInfo: MediaInfo?,
    var startAt: Date?,
    var validFrom: Date?,
    var updateIn: Long?,
    var chat: Boolean?
) : Parcelable {

    fun startDate(content: Content): Date? {
        return if (content.isStream()) startAt else validFrom
    }

    fun isEmpty(): Boolean {
        // mediaInfo and chat are not checked here.
        return startAt == null && updateIn == null && validFrom == null
    }

    companion object {
        fun empty() = AccessInfo(
            null, null, null, null, null
        )
    }
}
