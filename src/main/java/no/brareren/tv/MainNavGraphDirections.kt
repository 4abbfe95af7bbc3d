/*
 * Creates NavDirections for the app's global navigation actions. Each one pairs a fixed action id
 * with a Bundle of arguments stored under fixed string keys. The constructor and the concrete
 * direction classes are private, so callers can only use the companion factories, and the
 * navigation controller then reads actionId and arguments from the result. Model-object arguments
 * go into the Bundle after a runtime check of whether their class is Parcelable or Serializable.
 * If it is neither, an UnsupportedOperationException is thrown when arguments is read.
 */
package no.brareren.tv

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import java.io.Serializable
import no.brareren.tv.models.AccessInfo
import no.brareren.tv.models.Branding
import no.brareren.tv.models.MediaInfo
import no.brareren.tv.ui.Action

class MainNavGraphDirections private constructor() {
  /**
   * As a data class, equality covers all five fields, but the actions array is compared by
   * reference, not by its contents.
   */
  private data class ActionGlobalAlertFragment(
    val breadcrumb: String?,
    val title: String?,
    val description: String?,
    val actions: Array<Action>?,
    val branding: Branding?
  ) : NavDirections {
    override val actionId: Int = R.id.action_global_alertFragment

    /**
     * The getter builds a new Bundle on every read, and null strings and a null array are stored
     * as null under their keys rather than left out.
     */
    override val arguments: Bundle
      get() {
        val bundle = Bundle()
        bundle.putString("breadcrumb", breadcrumb)
        bundle.putString("title", title)
        bundle.putString("description", description)
        bundle.putParcelableArray("actions", actions)
        // The check tests the declared class Branding, not the value, so the same branch runs on
        // every call, and a null branding is still written as a null entry.
        if (Parcelable::class.java.isAssignableFrom(Branding::class.java)) {
          bundle.putParcelable("branding", branding as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(Branding::class.java)) {
          bundle.putSerializable("branding", branding as Serializable?)
        } else {
          // This branch is taken on every read if Branding implements neither interface, so
          // navigating with this action would always fail.
          throw UnsupportedOperationException(Branding::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return bundle
      }
  }

  private data class ActionGlobalExoPlayer2Fragment(
    val mediaInfo: MediaInfo
  ) : NavDirections {
    override val actionId: Int = R.id.action_global_exoPlayer2Fragment

    /**
     * mediaInfo is non-null here, so the casts are non-nullable, unlike the branding casts.
     */
    override val arguments: Bundle
      get() {
        val bundle = Bundle()
        if (Parcelable::class.java.isAssignableFrom(MediaInfo::class.java)) {
          bundle.putParcelable("mediaInfo", mediaInfo as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(MediaInfo::class.java)) {
          bundle.putSerializable("mediaInfo", mediaInfo as Serializable)
        } else {
          throw UnsupportedOperationException(MediaInfo::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return bundle
      }
  }

  /**
   * This action has the same argument key and shape as the player action, so the two differ only
   * in their action id.
   */
  private data class ActionGlobalCountdownFragment(
    val mediaInfo: MediaInfo
  ) : NavDirections {
    override val actionId: Int = R.id.action_global_countdownFragment

    override val arguments: Bundle
      get() {
        val bundle = Bundle()
        if (Parcelable::class.java.isAssignableFrom(MediaInfo::class.java)) {
          bundle.putParcelable("mediaInfo", mediaInfo as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(MediaInfo::class.java)) {
          bundle.putSerializable("mediaInfo", mediaInfo as Serializable)
        } else {
          throw UnsupportedOperationException(MediaInfo::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return bundle
      }
  }

  private data class ActionGlobalWarningFragment(
    val accessInfo: AccessInfo,
    val branding: Branding?
  ) : NavDirections {
    override val actionId: Int = R.id.action_global_warningFragment

    /**
     * accessInfo is written before branding, so a failure for AccessInfo throws before branding is
     * looked at.
     */
    override val arguments: Bundle
      get() {
        val bundle = Bundle()
        if (Parcelable::class.java.isAssignableFrom(AccessInfo::class.java)) {
          bundle.putParcelable("accessInfo", accessInfo as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(AccessInfo::class.java)) {
          bundle.putSerializable("accessInfo", accessInfo as Serializable)
        } else {
          throw UnsupportedOperationException(AccessInfo::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (Parcelable::class.java.isAssignableFrom(Branding::class.java)) {
          bundle.putParcelable("branding", branding as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(Branding::class.java)) {
          bundle.putSerializable("branding", branding as Serializable?)
        } else {
          throw UnsupportedOperationException(Branding::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return bundle
      }
  }

  /**
   * Each factory returns the NavDirections interface, so the private concrete classes never reach
   * callers.
   */
  companion object {
    fun actionGlobalAlertFragment(
      breadcrumb: String?,
      title: String?,
      description: String?,
      actions: Array<Action>?,
      branding: Branding?
    ): NavDirections = ActionGlobalAlertFragment(breadcrumb, title, description, actions, branding)

    fun actionGlobalExoPlayer2Fragment(mediaInfo: MediaInfo): NavDirections =
        ActionGlobalExoPlayer2Fragment(mediaInfo)

    /**
     * This destination takes no arguments, so the action id alone is enough and its arguments
     * Bundle is empty.
     */
    fun actionGlobalPrePageFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_global_prePageFragment)

    fun actionGlobalCountdownFragment(mediaInfo: MediaInfo): NavDirections =
        ActionGlobalCountdownFragment(mediaInfo)

    fun actionGlobalWarningFragment(accessInfo: AccessInfo, branding: Branding?): NavDirections =
        ActionGlobalWarningFragment(accessInfo, branding)
  }
}
