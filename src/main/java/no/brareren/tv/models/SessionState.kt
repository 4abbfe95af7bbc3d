/*
 * Carries the server's suggested delay before the next session check, in milliseconds, as a
 * Parcelable whose nullable timeout is written as a presence flag followed by the value.
 */
package no.brareren.tv.models

import android.os.Parcel
import android.os.Parcelable

data class SessionState(val timeout: Long?) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // For example, timeout 30000 writes 1 and then 30000, while null writes only 0;
        // createFromParcel reads them back in the same order.
        if (timeout == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeLong(timeout)
        }
    }

    class Creator : Parcelable.Creator<SessionState> {
        override fun createFromParcel(parcel: Parcel): SessionState {
            val timeout = if (parcel.readInt() == 0)
                null
            else
                parcel.readLong()

            return SessionState(timeout)
        }

        override fun newArray(size: Int): Array<SessionState?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, where Android's Parcelable lookup expects
         * it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SessionState> = Creator()
    }

}
