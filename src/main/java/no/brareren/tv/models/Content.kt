/*
 * Describes a ticketed media entry that carries playback URLs, validity and expiry dates, a ticket
 * type, sources, branding and nested child items, and lets Android pass it between components as a
 * Parcelable. Writing goes through writeToParcel and reading back goes through the nested Creator.
 * Both must handle the same twenty fields in the same order with the same presence markers, or
 * every later field is read from the wrong bytes. The helper predicates classify the entry by
 * ticket type and compare its dates against the current time. toMediaInfo turns the entry into the
 * playback description.
 */
package no.brareren.tv.models

import android.os.Parcel
import android.os.Parcelable
import androidx.core.text.HtmlCompat
import java.util.Date

/**
 * Every field is nullable and most are mutable, so callers must expect null anywhere, and changing
 * a field after the object is used as a map key changes its hash.
 */
data class Content(
        var hls: String?,
        var dash: String?,
        val sessionToken: String?,
        val title: String?,
        var startAt: Date?,
        var endAt: Date?,
        var validFrom: Date?,
        var validTill: Date?,
        var expiresAt: Date?,
        var expirationMs: Long?,
        var firstOpenedAt: Date?,
        var entityId: Long?,
        var refNumber: String?,
        var ticketType: TicketType?,
        var description: String?,
        var sources: List<Source>?,
        var branding: Branding?,
        var thumb: String?,
        var isCancelled: Boolean?,
        var items: List<Content?>?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Content> = Creator()

        /**
         * Fills all twenty constructor slots with null, so every predicate below returns false
         * except isExpired, which also returns false because the ticket type is null.
         */
        fun empty() : Content{
            return Content(null, null, null, null, null, null, null,
                    null, null, null, null, null, null,
                    null, null, null, null, null, null,
                    null)
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a nullable primitive, enum,
     * list or object is preceded by an int flag where 0 means null and any other value means a
     * payload follows.
     */
    class Creator : Parcelable.Creator<Content> {
        override fun createFromParcel(parcel: Parcel): Content {
            val hls = parcel.readString()
            val dash = parcel.readString()
            val sessionToken = parcel.readString()
            val title = parcel.readString()
            // Dates go through the serializable path, which Parcel itself lets carry null, so no
            // separate presence flag is read here.
            val startAt = parcel.readSerializable() as Date?
            val endAt = parcel.readSerializable() as Date?
            val validFrom = parcel.readSerializable() as Date?
            val validTill = parcel.readSerializable() as Date?
            val expiresAt = parcel.readSerializable() as Date?
            val expirationMs = if (parcel.readInt() == 0) null else parcel.readLong()
            val firstOpenedAt = parcel.readSerializable() as Date?
            val entityId = if (parcel.readInt() == 0) null else parcel.readLong()
            val refNumber = parcel.readString()
            // The enum travels as its constant name, and valueOf throws if the name matches no
            // constant of TicketType.
            val ticketType = if (parcel.readInt() == 0) null else TicketType.valueOf(parcel.readString()!!)
            val description = parcel.readString()
            // Layout is flag, count, then each Source in turn; for example flag 1 and count 2 read
            // two Sources back to back, while a flag of 1 with a count of 0 gives an empty list
            // rather than null.
            val sources = if (parcel.readInt() == 0) null else {
                val count = parcel.readInt()
                ArrayList<Source>(count).apply {
                    for (i in 0..<count) add(Source.CREATOR.createFromParcel(parcel))
                }
            }
            // Branding is rebuilt through the parcelize creator lookup rather than a hand-written
            // CREATOR, but it still sits behind the same presence flag.
            val branding = if (parcel.readInt() == 0) null else kotlinx.parcelize.parcelableCreator<Branding>().createFromParcel(parcel)
            val thumb = parcel.readString()
            // Two ints are used: the first says whether a value exists, and the second holds the
            // boolean as 0 or 1.
            val isCancelled = if (parcel.readInt() == 0) null else (parcel.readInt() != 0)
            val items = if (parcel.readInt() == 0) null else {
                val count = parcel.readInt()
                ArrayList<Content?>(count).apply {
                    // Each child carries its own presence flag, so null entries inside the list
                    // survive the round trip, and non-null children are read recursively with this
                    // same creator.
                    for (i in 0..<count) add(if (parcel.readInt() == 0) null else CREATOR.createFromParcel(parcel))
                }
            }
            return Content(hls, dash, sessionToken, title, startAt, endAt, validFrom, validTill, expiresAt,
                    expirationMs, firstOpenedAt, entityId, refNumber, ticketType, description, sources,
                    branding, thumb, isCancelled, items)
        }

        override fun newArray(size: Int): Array<Content?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * With no sources, the entry itself is playable, so its own hls, dash, id and title are used,
     * and the description's HTML is reduced to trimmed plain text. Otherwise the first source
     * alone builds the result, and it receives this entry as context.
     */
    fun toMediaInfo(): MediaInfo? {
        return if (sources.isNullOrEmpty()) {
            MediaInfo(hls, dash,
                    null, null, entityId,
                    null, null, null, title,
                    HtmlCompat.fromHtml(description ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT).trim().toString(),
                    startAt, endAt, false, this,
                    null
            )
        } else sources?.let { it.first().toMediaInfo(this) }
    }

    fun isStream(): Boolean {
        return ticketType == TicketType.STREAM
    }

    fun isVOD(): Boolean {
        return ticketType == TicketType.VOD
    }

    /**
     * The checks are independent, so one source with two items is multi-file, while one source and
     * one item is not.
     */
    fun isMultiFile(): Boolean {
        return (sources?.size ?: 0) > 1 || (items?.size ?: 0) > 1
    }

    fun isBundle(): Boolean {
        return arrayOf(TicketType.OPEN_BUNDLE, TicketType.CLOSED_BUNDLE).contains(ticketType)
    }

    /**
     * The checks run in order and the first match wins: a stream counts as expired when its first
     * source has no hls, a VOD when expiresAt is already past, and a bundle counts as expired
     * always, whatever its dates.
     */
    fun isExpired(): Boolean {
        if (this.isStream() && (sources?.firstOrNull()?.hls == null)) return true
        if (this.isVOD() && (this.expiresAt?.before(Date()) == true)) return true
        if (this.isBundle()) return true
        return false
    }

    // check for LIVE streams
    fun isStreamEnded(): Boolean {
        // Both dates must exist and lie in the past; a stream whose endAt is null never counts as
        // ended.
        return this.isStream() && this.startAt?.before(Date()) == true && this.endAt?.before(Date()) == true
    }

    fun isOpened(): Boolean {
        return firstOpenedAt != null
    }

    // sessionToken is left out of equality and hash
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes rather than using an is-check keeps equality symmetric if a
        // subclass ever appears.
        if (javaClass != other?.javaClass) return false

        other as Content

        if (hls != other.hls) return false
        if (dash != other.dash) return false
        if (title != other.title) return false
        if (startAt != other.startAt) return false
        if (endAt != other.endAt) return false
        if (validFrom != other.validFrom) return false
        if (validTill != other.validTill) return false
        if (expiresAt != other.expiresAt) return false
        if (expirationMs != other.expirationMs) return false
        if (firstOpenedAt != other.firstOpenedAt) return false
        if (entityId != other.entityId) return false
        if (refNumber != other.refNumber) return false
        if (ticketType != other.ticketType) return false
        if (description != other.description) return false
        if (sources != other.sources) return false
        if (branding != other.branding) return false
        if (thumb != other.thumb) return false
        if (isCancelled != other.isCancelled) return false
        if (items != other.items) return false

        return true
    }

    /**
     * Combines the same nineteen fields that equals compares, in the same order, so two objects
     * that are equal also hash alike; a null field contributes 0 before the multiply by 31.
     */
    override fun hashCode(): Int {
        var result = hls?.hashCode() ?: 0
        result = 31 * result + (dash?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (startAt?.hashCode() ?: 0)
        result = 31 * result + (endAt?.hashCode() ?: 0)
        result = 31 * result + (validFrom?.hashCode() ?: 0)
        result = 31 * result + (validTill?.hashCode() ?: 0)
        result = 31 * result + (expiresAt?.hashCode() ?: 0)
        result = 31 * result + (expirationMs?.hashCode() ?: 0)
        result = 31 * result + (firstOpenedAt?.hashCode() ?: 0)
        result = 31 * result + (entityId?.hashCode() ?: 0)
        result = 31 * result + (refNumber?.hashCode() ?: 0)
        result = 31 * result + (ticketType?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (sources?.hashCode() ?: 0)
        result = 31 * result + (branding?.hashCode() ?: 0)
        result = 31 * result + (thumb?.hashCode() ?: 0)
        result = 31 * result + (isCancelled?.hashCode() ?: 0)
        result = 31 * result + (items?.hashCode() ?: 0)
        return result
    }

    override fun describeContents(): Int = 0

    /**
     * The write order here is the read order in Creator.createFromParcel; inserting, removing or
     * reordering a field means changing both places identically.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(hls)
        parcel.writeString(dash)
        parcel.writeString(sessionToken)
        parcel.writeString(title)
        parcel.writeSerializable(startAt)
        parcel.writeSerializable(endAt)
        parcel.writeSerializable(validFrom)
        parcel.writeSerializable(validTill)
        parcel.writeSerializable(expiresAt)
        // A non-null value writes 1 and then the long, and null writes only 0; for example 5000
        // becomes the ints and long 1, 5000.
        expirationMs?.let {
            parcel.writeInt(1)
            parcel.writeLong(it)
        } ?:  run {
            parcel.writeInt(0)
        }
        parcel.writeSerializable(firstOpenedAt)
        entityId?.let {
            parcel.writeInt(1)
            parcel.writeLong(it)
        } ?:  run {
            parcel.writeInt(0)
        }
        parcel.writeString(refNumber)
        ticketType?.let {
            parcel.writeInt(1)
            parcel.writeString(it.name)
        } ?:  run {
            parcel.writeInt(0)
        }
        parcel.writeString(description)
        // The size is written before the elements so the reader knows how many Sources to consume.
        sources?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { source ->
                source.writeToParcel(parcel, flags)
            }
        } ?:  run {
            parcel.writeInt(0)
        }
        branding?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?:  run {
            parcel.writeInt(0)
        }
        parcel.writeString(thumb)
        isCancelled?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?:  run {
            parcel.writeInt(0)
        }
        items?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { content ->
                if (content != null) {
                    parcel.writeInt(1)
                    content.writeToParcel(parcel, flags)
                }
                else parcel.writeInt(0)
            }
        } ?:  run {
            parcel.writeInt(0)
        }
    }
}
