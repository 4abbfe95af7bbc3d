/*
 * Holds one playable variant of a piece of content: HLS and DASH stream locations, artwork, text,
 * DRM and id fields, and an optional duration. It converts itself into a MediaInfo and fills
 * missing artwork, title and description from the owning Content. It crosses process boundaries as
 * a Parcelable through writeToParcel and the nested Creator, and the two must keep the same field
 * order.
 */
package no.brareren.tv.models

import android.os.Parcel
import android.os.Parcelable
import androidx.core.text.HtmlCompat

data class Source(
    var hls: String?,
    var dash: String?,
    var thumb: String?,
    var title: String?,
    var description: String?,
    val drmToken: String?,
    val cid: String?,
    val oid: String?,
    val userId: String?,
    val duration: Long?
) : Parcelable {

    companion object {
        /**
         * Android looks up a static CREATOR field to rebuild a Source from a Parcel, and JvmField
         * exposes this one as a plain static field.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Source> = Creator()
    }

    /**
     * Values on the Source take priority over the Content ones. The description falls back to the
     * Content's, then to an empty string, and is parsed as HTML in compact mode and trimmed to
     * plain text, so "<p>Live</p>" becomes "Live". The id, the start and end values and the
     * content reference come from content; the false flag is fixed.
     */
    fun toMediaInfo(content: Content): MediaInfo {
        return MediaInfo(
                hls,
                dash,
                thumb ?: content.thumb,
                drmToken,
                content.entityId,
                cid,
                oid,
                userId,
                title ?: content.title,
                HtmlCompat.fromHtml(
                        description ?: content.description ?: "",
                        HtmlCompat.FROM_HTML_MODE_COMPACT
                ).trim().toString(),
                content.startAt,
                content.endAt,
                false,
                content = content,
                source = this
        )
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(hls)
        parcel.writeString(dash)
        parcel.writeString(thumb)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(drmToken)
        parcel.writeString(cid)
        parcel.writeString(oid)
        parcel.writeString(userId)
        // writeLong cannot carry null, so an int flag comes first: 0 means no duration, and 1
        // means a long follows. createFromParcel reads the same flag.
        if (duration == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(duration)
        }
    }

    class Creator : Parcelable.Creator<Source> {
        override fun createFromParcel(parcel: Parcel): Source {
            // Reads the nine strings in exactly the order writeToParcel wrote them; swapping any
            // two would put values into the wrong fields without any error.
            return Source(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<Source?> {
            return arrayOfNulls(size)
        }
    }

}
