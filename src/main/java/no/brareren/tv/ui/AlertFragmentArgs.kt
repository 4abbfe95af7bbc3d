/*
 * Carries the five navigation arguments of the alert screen and converts them to and from a Bundle
 * or a SavedStateHandle, using the same five string keys in all four directions. The to-methods
 * write every field, null included, so each key always exists. The from-methods demand each key
 * and throw IllegalArgumentException for any that is missing, while a present key holding null
 * yields a null field. Branding is stored as a Parcelable or a Serializable, depending on which
 * interface its class implements, checked by reflection at each call.
 */
package no.brareren.tv.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import java.io.Serializable
import no.brareren.tv.models.Branding

/**
 * Every property is nullable; an empty actions array and a null one stay distinct through both
 * round trips.
 */
data class AlertFragmentArgs(
  val breadcrumb: String?,
  val title: String?,
  val description: String?,
  val actions: Array<Action>?,
  val branding: Branding?
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("breadcrumb", this.breadcrumb)
    result.putString("title", this.title)
    result.putString("description", this.description)
    // The Action elements are written as a Parcelable array; fromBundle casts each one back.
    result.putParcelableArray("actions", this.actions)
    // Branding's class is fixed, so the same branch runs on every call; if Branding implements
    // neither interface the method throws even when branding is null.
    if (Parcelable::class.java.isAssignableFrom(Branding::class.java)) {
      result.putParcelable("branding", this.branding as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(Branding::class.java)) {
      result.putSerializable("branding", this.branding as Serializable?)
    } else {
      throw UnsupportedOperationException(Branding::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  /**
   * Same keys and Branding rule as toBundle, but values go into the handle as objects rather than
   * through typed Bundle setters.
   */
  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result["breadcrumb"] = this.breadcrumb
    result["title"] = this.title
    result["description"] = this.description
    result["actions"] = this.actions
    if (Parcelable::class.java.isAssignableFrom(Branding::class.java)) {
      result["branding"] = this.branding as Parcelable?
    } else if (Serializable::class.java.isAssignableFrom(Branding::class.java)) {
      result["branding"] = this.branding as Serializable?
    } else {
      throw UnsupportedOperationException(Branding::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): AlertFragmentArgs {
      // Sets the loader so that Parcelable values of app classes, such as Action, can be
      // unmarshalled when read below.
      bundle.setClassLoader(AlertFragmentArgs::class.java.classLoader)
      val __breadcrumb : String?
      if (bundle.containsKey("breadcrumb")) {
        __breadcrumb = bundle.getString("breadcrumb")
      } else {
        throw IllegalArgumentException("Required argument \"breadcrumb\" is missing and does not have an android:defaultValue")
      }
      val __title : String?
      if (bundle.containsKey("title")) {
        __title = bundle.getString("title")
      } else {
        throw IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue")
      }
      val __description : String?
      if (bundle.containsKey("description")) {
        __description = bundle.getString("description")
      } else {
        throw IllegalArgumentException("Required argument \"description\" is missing and does not have an android:defaultValue")
      }
      val __actions : Array<Action>?
      if (bundle.containsKey("actions")) {
        // The stored array comes back typed as Parcelable[]; each element is cast to Action, so an
        // element of another type throws ClassCastException, and a null array stays null.
        __actions = bundle.getParcelableArray("actions")?.map { it as no.brareren.tv.ui.Action }?.toTypedArray()
      } else {
        throw IllegalArgumentException("Required argument \"actions\" is missing and does not have an android:defaultValue")
      }
      val __branding : Branding?
      if (bundle.containsKey("branding")) {
        if (Parcelable::class.java.isAssignableFrom(Branding::class.java) ||
            Serializable::class.java.isAssignableFrom(Branding::class.java)) {
          // bundle.get returns whichever form toBundle used, Parcelable or Serializable, and the
          // cast restores Branding.
          __branding = bundle.get("branding") as Branding?
        } else {
          throw UnsupportedOperationException(Branding::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"branding\" is missing and does not have an android:defaultValue")
      }
      return AlertFragmentArgs(__breadcrumb, __title, __description, __actions, __branding)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): AlertFragmentArgs {
      val __breadcrumb : String?
      if (savedStateHandle.contains("breadcrumb")) {
        __breadcrumb = savedStateHandle["breadcrumb"]
      } else {
        throw IllegalArgumentException("Required argument \"breadcrumb\" is missing and does not have an android:defaultValue")
      }
      val __title : String?
      if (savedStateHandle.contains("title")) {
        __title = savedStateHandle["title"]
      } else {
        throw IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue")
      }
      val __description : String?
      if (savedStateHandle.contains("description")) {
        __description = savedStateHandle["description"]
      } else {
        throw IllegalArgumentException("Required argument \"description\" is missing and does not have an android:defaultValue")
      }
      val __actions : Array<Action>?
      if (savedStateHandle.contains("actions")) {
        // toSavedStateHandle stores the Action array as it is; here it is read back as a
        // Parcelable array and each element is cast to Action.
        __actions = savedStateHandle.get<Array<Parcelable>>("actions")?.map { it as no.brareren.tv.ui.Action }?.toTypedArray()
      } else {
        throw IllegalArgumentException("Required argument \"actions\" is missing and does not have an android:defaultValue")
      }
      val __branding : Branding?
      if (savedStateHandle.contains("branding")) {
        if (Parcelable::class.java.isAssignableFrom(Branding::class.java) ||
            Serializable::class.java.isAssignableFrom(Branding::class.java)) {
          __branding = savedStateHandle["branding"]
        } else {
          throw UnsupportedOperationException(Branding::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"branding\" is missing and does not have an android:defaultValue")
      }
      return AlertFragmentArgs(__breadcrumb, __title, __description, __actions, __branding)
    }
  }
}
