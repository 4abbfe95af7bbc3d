/*
 * Carries the single required Content argument of the media browse screen and converts it to and
 * from a Bundle or a SavedStateHandle. toBundle and toSavedStateHandle write it under the key
 * "content", and fromBundle and fromSavedStateHandle read that same key back, so the key must
 * match on both sides for a round trip. Every method chooses Parcelable or Serializable handling
 * from the declared Content class, not from the runtime object, and throws
 * UnsupportedOperationException when Content is neither. Reading rejects a missing key or a null
 * value with IllegalArgumentException.
 */
package no.brareren.tv.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import java.io.Serializable
import no.brareren.tv.models.Content

data class MediaBrowseFragmentArgs(
  val content: Content
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    // The check runs on Content::class, so every instance takes the same branch; Parcelable is
    // tested first, so a class implementing both is stored as Parcelable.
    if (Parcelable::class.java.isAssignableFrom(Content::class.java)) {
      result.putParcelable("content", this.content as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(Content::class.java)) {
      result.putSerializable("content", this.content as Serializable)
    } else {
      throw UnsupportedOperationException(Content::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    if (Parcelable::class.java.isAssignableFrom(Content::class.java)) {
      result.set("content", this.content as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(Content::class.java)) {
      result.set("content", this.content as Serializable)
    } else {
      throw UnsupportedOperationException(Content::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): MediaBrowseFragmentArgs {
      // Lets the Bundle find this app's classes when it unparcels the stored Content.
      bundle.setClassLoader(MediaBrowseFragmentArgs::class.java.classLoader)
      val __content : Content?
      if (bundle.containsKey("content")) {
        if (Parcelable::class.java.isAssignableFrom(Content::class.java) ||
            Serializable::class.java.isAssignableFrom(Content::class.java)) {
          __content = bundle.get("content") as Content?
        } else {
          throw UnsupportedOperationException(Content::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A key that is present but mapped to null ends up here, while a Bundle without the key at
        // all falls through to the missing-argument error below.
        if (__content == null) {
          throw IllegalArgumentException("Argument \"content\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"content\" is missing and does not have an android:defaultValue")
      }
      return MediaBrowseFragmentArgs(__content)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): MediaBrowseFragmentArgs {
      val __content : Content?
      if (savedStateHandle.contains("content")) {
        if (Parcelable::class.java.isAssignableFrom(Content::class.java) ||
            Serializable::class.java.isAssignableFrom(Content::class.java)) {
          __content = savedStateHandle.get<Content?>("content")
        } else {
          throw UnsupportedOperationException(Content::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__content == null) {
          throw IllegalArgumentException("Argument \"content\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"content\" is missing and does not have an android:defaultValue")
      }
      return MediaBrowseFragmentArgs(__content)
    }
  }
}
