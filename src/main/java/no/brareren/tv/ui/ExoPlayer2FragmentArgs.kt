/*
 * Carries the player screen's single required argument, a MediaInfo, between a typed object and
 * either a Bundle or a SavedStateHandle. Writing stores it under "mediaInfo", trying Parcelable
 * before Serializable, and a type that is neither throws UnsupportedOperationException. Reading
 * uses the same key. It throws IllegalArgumentException when the key is absent or holds null, so a
 * built instance always has a non-null mediaInfo. The key matches the Bundle that
 * CountdownFragmentDirections builds for its action to the player, and ExoPlayer2Fragment obtains
 * an instance through navArgs.
 */
package no.brareren.tv.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import java.io.Serializable
import no.brareren.tv.models.MediaInfo

data class ExoPlayer2FragmentArgs(
    val mediaInfo: MediaInfo,
) : NavArgs {
    /**
     * Builds a new Bundle on each call; a MediaInfo that implements both interfaces is stored as
     * Parcelable.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(MediaInfo::class.java)) {
            result.putParcelable("mediaInfo", this.mediaInfo as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(MediaInfo::class.java)) {
            result.putSerializable("mediaInfo", this.mediaInfo as Serializable)
        } else {
            throw UnsupportedOperationException(MediaInfo::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    /**
     * Uses the same key and type order as toBundle, so fromSavedStateHandle can read the result
     * back.
     */
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        if (Parcelable::class.java.isAssignableFrom(MediaInfo::class.java)) {
            result.set("mediaInfo", this.mediaInfo as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(MediaInfo::class.java)) {
            result.set("mediaInfo", this.mediaInfo as Serializable)
        } else {
            throw UnsupportedOperationException(MediaInfo::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ExoPlayer2FragmentArgs {
            // Set before any read, so unparceling uses the app's class loader and can find
            // MediaInfo.
            bundle.setClassLoader(ExoPlayer2FragmentArgs::class.java.classLoader)
            val __mediaInfo : MediaInfo?
            if (bundle.containsKey("mediaInfo")) {
                if (Parcelable::class.java.isAssignableFrom(MediaInfo::class.java) ||
                        Serializable::class.java.isAssignableFrom(MediaInfo::class.java)) {
                    // The cast passes for either storage form. A value of another type under this
                    // key throws ClassCastException here.
                    __mediaInfo = bundle.get("mediaInfo") as MediaInfo?
                } else {
                    throw UnsupportedOperationException(MediaInfo::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but null is rejected as well as a missing key.
                if (__mediaInfo == null) {
                    throw IllegalArgumentException("Argument \"mediaInfo\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"mediaInfo\" is missing and does not have an android:defaultValue")
            }
            return ExoPlayer2FragmentArgs(__mediaInfo)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
                ExoPlayer2FragmentArgs {
            val __mediaInfo : MediaInfo?
            if (savedStateHandle.contains("mediaInfo")) {
                if (Parcelable::class.java.isAssignableFrom(MediaInfo::class.java) ||
                        Serializable::class.java.isAssignableFrom(MediaInfo::class.java)) {
                    // Reads the value stored by toSavedStateHandle or by navigation under the same
                    // key.
                    __mediaInfo = savedStateHandle.get<MediaInfo?>("mediaInfo")
                } else {
                    throw UnsupportedOperationException(MediaInfo::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__mediaInfo == null) {
                    throw IllegalArgumentException("Argument \"mediaInfo\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"mediaInfo\" is missing and does not have an android:defaultValue")
            }
            return ExoPlayer2FragmentArgs(__mediaInfo)
        }
    }
}
