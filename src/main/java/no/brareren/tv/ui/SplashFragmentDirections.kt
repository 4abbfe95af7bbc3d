/*
 * Gives the splash screen its outgoing navigation requests. Each one is a graph-wide action from
 * MainNavGraphDirections, passed through with its arguments unchanged, and the screen has no local
 * actions of its own.
 */
package no.brareren.tv.ui

import androidx.navigation.NavDirections
import no.brareren.tv.MainNavGraphDirections
import no.brareren.tv.models.AccessInfo
import no.brareren.tv.models.Branding
import no.brareren.tv.models.MediaInfo

/**
 * The private constructor leaves the companion functions as the only way in, and nothing here
 * holds state.
 */
class SplashFragmentDirections private constructor() {
  companion object {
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
