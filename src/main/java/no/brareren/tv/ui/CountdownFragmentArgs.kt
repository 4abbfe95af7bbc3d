/*
 * Holds the one required argument, mediaInfo, for CountdownFragment and moves it in and out of a
 * Bundle or a SavedStateHandle under the key "mediaInfo". Writing picks how to store the value by
 * testing MediaInfo's class at runtime, trying Parcelable before Serializable. Reading accepts the
 * value only when the key exists and is non-null, and otherwise throws IllegalArgumentException;
 * UnsupportedOperationException is thrown if MediaInfo implements neither interface.
 */
package no.brareren.tv.ui

import android.os.Bundle
import android.os.Parcelable

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

import java.io.Serializable

import no.brareren.tv.models.MediaInfo

data class CountdownFragmentArgs(
    val mediaInfo: MediaInfo
) : NavArgs {
    /**
     * The cast is only reached after isAssignableFrom has confirmed it holds, so the warning does
     * not apply at runtime.
     */
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is tested first, so a type implementing both interfaces is stored as
        // Parcelable.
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

    @Suppress("CAST_NEVER_SUCCEEDS")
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
        fun fromBundle(bundle: Bundle): CountdownFragmentArgs {
            // Setting this class's loader lets the bundle unmarshal MediaInfo, which the default
            // loader may not be able to find.
            bundle.setClassLoader(CountdownFragmentArgs::class.java.classLoader)
            val __mediaInfo : MediaInfo?
            if (bundle.containsKey("mediaInfo")) {
                if (Parcelable::class.java.isAssignableFrom(MediaInfo::class.java) ||
                        Serializable::class.java.isAssignableFrom(MediaInfo::class.java)) {
                    // A value stored under this key with a different type would fail this cast
                    // with a ClassCastException.
                    __mediaInfo = bundle.get("mediaInfo") as MediaInfo?
                } else {
                    throw UnsupportedOperationException(MediaInfo::class.java.name +
                            " must implement Parcelable or Serializable or must be an" +
                            " Enum.")
                }
                // A present but null value is rejected separately from a missing key, since
                // mediaInfo is non-null in the constructor.
                if (__mediaInfo == null) {
                    throw IllegalArgumentException("Argument \"mediaInfo\" is marked as non-null " +
                            "but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"mediaInfo\" is missing and " +
                        "does not have an android:defaultValue")
            }
            return CountdownFragmentArgs(__mediaInfo)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): CountdownFragmentArgs {
            val __mediaInfo : MediaInfo?
            if (savedStateHandle.contains("mediaInfo")) {
                if (Parcelable::class.java.isAssignableFrom(MediaInfo::class.java) ||
                        Serializable::class.java.isAssignableFrom(MediaInfo::class.java)) {
                    // The type argument is not checked at runtime, so a wrong type fails only
                    // where mediaInfo is first used as a MediaInfo.
                    __mediaInfo = savedStateHandle.get<MediaInfo?>("mediaInfo")
                } else {
                    throw UnsupportedOperationException(MediaInfo::class.java.name +
                            " must implement Parcelable or Serializable or must be an" +
                            " Enum.")
                }
                if (__mediaInfo == null) {
                    throw IllegalArgumentException("Argument \"mediaInfo\" is marked as non-null " +
                            "but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"mediaInfo\" is missing and " +
                        "does not have an android:defaultValue")
            }
            return CountdownFragmentArgs(__mediaInfo)
        }
    }
}
