/*
 * Supplies the navigation actions available from the media browse screen as NavDirections objects.
 * The one screen-specific action opens the player with a MediaInfo stored under the key
 * "mediaInfo". The global actions pass their arguments unchanged to MainNavGraphDirections. The
 * private constructor leaves the companion functions as the only entry points.
 */
package no.brareren.tv.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable
import no.brareren.tv.MainNavGraphDirections
import no.brareren.tv.R
import no.brareren.tv.models.AccessInfo
import no.brareren.tv.models.Branding
import no.brareren.tv.models.MediaInfo

class MediaBrowseFragmentDirections private constructor() {
  /**
   * Kept private so callers get it only as NavDirections from the companion factory; as a data
   * class, two instances holding equal MediaInfo compare equal.
   */
  private data class ActionMediaBrowseFragmentToExoPlayer2Fragment(
    val mediaInfo: MediaInfo
  ) : NavDirections {
    override val actionId: Int = R.id.action_mediaBrowseFragment_to_exoPlayer2Fragment

    @Suppress("CAST_NEVER_SUCCEEDS")
    override val arguments: Bundle get() {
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
  }

  companion object {
    fun actionMediaBrowseFragmentToExoPlayer2Fragment(mediaInfo: MediaInfo): NavDirections =
        ActionMediaBrowseFragmentToExoPlayer2Fragment(mediaInfo)

    /**
     * Every parameter is nullable and is passed through as is.
     */
    fun actionGlobalAlertFragment(
      breadcrumb: String?,
      title: String?,
      description: String?,
      actions: Array<Action>?,
      branding: Branding?
    ): NavDirections =
        MainNavGraphDirections.actionGlobalAlertFragment(breadcrumb, title, description, actions,
            branding)

    fun actionGlobalExoPlayer2Fragment(mediaInfo: MediaInfo): NavDirections =
        MainNavGraphDirections.actionGlobalExoPlayer2Fragment(mediaInfo)

    fun actionGlobalPrePageFragment(): NavDirections =
        MainNavGraphDirections.actionGlobalPrePageFragment()

    fun actionGlobalCountdownFragment(mediaInfo: MediaInfo): NavDirections =
        MainNavGraphDirections.actionGlobalCountdownFragment(mediaInfo)

    fun actionGlobalWarningFragment(accessInfo: AccessInfo, branding: Branding?): NavDirections =
        MainNavGraphDirections.actionGlobalWarningFragment(accessInfo, branding)
  }
}
