/*
 * Holds the stream URLs and metadata for one media item and sorts it into stream or VOD states by
 * comparing its dates with the current time. Stream type, VOD type and expiry checks come from
 * Content. writeToParcel and createFromParcel must read and write fields in the same order, and
 * int flags mark whether the nullable entityId and source are present.
 */
package no.brareren.tv.models

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class MediaInfo(
    val hls: String?,
    val dash: String?,
    var thumb: String?,
    val drmToken: String?,
    var entityId: Long?,
    val cid: String?,
    val oid: String?,
    val userId: String?,
    val title: String?,
    var description: String?,
    val startAt: Date?,
    val endAt: Date?,
    var chat: Boolean,
    val content: Content,
    val source: Source?,
) :
    Parcelable {

    /**
     * True only for a stream whose start is before now and whose end is after now, with an hls URL
     * set. A missing startAt or endAt makes it false. Example: start 10:00, end 12:00, now 11:00,
     * hls set gives true.
     */
    fun isStreamLive(): Boolean =
        content.isStream() && startAt?.before(Date()) == true && hls != null && endAt?.after(
            Date()
        ) == true

    /**
     * Uses the same time window as isStreamLive but requires hls to be null.
     */
    fun isStreamExpired(): Boolean =
        content.isStream() && startAt?.before(Date()) == true && hls == null && endAt?.after(
            Date()
        ) == true

    fun isStreamEnded(): Boolean = content.isStreamEnded()

    fun isCancelled(): Boolean = content.isCancelled == true

    /**
     * Only startAt is checked. endAt is ignored.
     */
    fun isStreamPlanned(): Boolean =
        content.isStream() && startAt?.after(Date()) == true

    fun isVODExpired(): Boolean = content.isVOD() && content.isExpired()

    fun isVODNotExpired(): Boolean = content.isVOD() && !content.isExpired()

    fun isVODNotOpened(): Boolean = content.isVOD() && !content.isOpened()

    fun isVODPlanned(): Boolean = content.isVOD() && content.validFrom?.after(Date()) == true

    fun isVOD(): Boolean = content.isVOD()
    fun isStream(): Boolean = content.isStream()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(hls)
        parcel.writeString(dash)
        parcel.writeString(thumb)
        parcel.writeString(drmToken)
        // The 0/1 flag lets the reader know whether a long follows.
        if (entityId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            entityId?.let { parcel.writeLong(it) }
        }
        parcel.writeString(cid)
        parcel.writeString(oid)
        parcel.writeString(userId)
        parcel.writeString(title)
        parcel.writeString(description)
        // Dates are written as Serializable so that null values survive the round trip.
        parcel.writeSerializable(startAt)
        parcel.writeSerializable(endAt)
        // The reader treats any nonzero value as true.
        parcel.writeInt(if (chat) 1 else 0)
        content.writeToParcel(parcel, flags)
        if (source == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            source.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MediaInfo> {
        override fun createFromParcel(parcel: Parcel): MediaInfo {
            // Arguments are read in constructor order, which matches the write order. Reordering
            // either side shifts every later field.
            return MediaInfo(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readSerializable() as Date?,
                parcel.readSerializable() as Date?,
                parcel.readInt() != 0,
                Content.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else Source.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<MediaInfo?> {
            return arrayOfNulls(size)
        }
    }
}
