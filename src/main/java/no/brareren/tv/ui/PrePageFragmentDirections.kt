/*
 * Builds the navigation requests that can leave the pre-page screen. Two local actions each carry
 * one argument: a MediaInfo for the player or a Content for the media browser. The other factory
 * functions pass straight through to MainNavGraphDirections for the graph-wide actions. Callers
 * get plain NavDirections from the companion functions, and the request classes stay private.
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
import no.brareren.tv.models.Content
import no.brareren.tv.models.MediaInfo

/**
 * The private constructor means no instance is ever made; everything is reached through the
 * companion.
 */
class PrePageFragmentDirections private constructor() {
  /**
   * As a data class, two requests holding equal MediaInfo values compare equal.
   */
  private data class ActionPrePageFragmentToExoPlayer2Fragment(
    val mediaInfo: MediaInfo
  ) : NavDirections {
    override val actionId: Int = R.id.action_prePageFragment_to_exoPlayer2Fragment

    /**
     * The casts below are guarded by the runtime type checks, so the compile-time warning about
     * them is silenced.
     */
    @Suppress("CAST_NEVER_SUCCEEDS")
    override val arguments: Bundle
      get() {
        val result = Bundle()
        // The check is on the declared MediaInfo class, not the instance, and Parcelable wins if
        // both interfaces apply. If neither applies, the exception is thrown when arguments is
        // read, not when the request is created.
        if (Parcelable::class.java.isAssignableFrom(MediaInfo::class.java)) {
          result.putParcelable("mediaInfo", this.mediaInfo as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(MediaInfo::class.java)) {
          result.putSerializable("mediaInfo", this.mediaInfo as Serializable)
        } else {
          throw UnsupportedOperationException(MediaInfo::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A fresh Bundle is built on every read of arguments.
        return result
      }
  }

  private data class ActionPrePageFragmentToMediaBrowseFragment(
    val content: Content
  ) : NavDirections {
    override val actionId: Int = R.id.action_prePageFragment_to_mediaBrowseFragment

    @Suppress("CAST_NEVER_SUCCEEDS")
    override val arguments: Bundle
      get() {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(Content::class.java)) {
          // The key "content" is the argument name; whatever reads this Bundle has to use the same
          // string.
          result.putParcelable("content", this.content as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Content::class.java)) {
          result.putSerializable("content", this.content as Serializable)
        } else {
          throw UnsupportedOperationException(Content::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  companion object {
    fun actionPrePageFragmentToExoPlayer2Fragment(mediaInfo: MediaInfo): NavDirections =
        ActionPrePageFragmentToExoPlayer2Fragment(mediaInfo)

    fun actionPrePageFragmentToMediaBrowseFragment(content: Content): NavDirections =
        ActionPrePageFragmentToMediaBrowseFragment(content)

    /**
     * Every parameter may be null and is forwarded unchanged.
     */
    fun actionGlobalAlertFragment(
      breadcrumb: String?,
      title: String?,
      description: String?,
      actions: Array<Action>?,
      branding: Branding?
    ): NavDirections =
        MainNavGraphDirections.actionGlobalAlertFragment(breadcrumb,title,description,actions,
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
