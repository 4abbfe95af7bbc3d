/*
 * Builds the navigation targets the countdown screen can follow. It has two actions of its own:
 * one to the player, carrying a MediaInfo, and one to the media browse screen, carrying a Content.
 * It also has five graph-wide actions that it forwards unchanged to MainNavGraphDirections.
 * Callers only see NavDirections values from the companion's factory methods, because the concrete
 * action classes are private. A NavController reads actionId to pick the route and reads arguments
 * to fill the destination's argument Bundle.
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

class CountdownFragmentDirections private constructor() {
    /**
     * Being a data class, two actions with equal mediaInfo compare equal. The arguments getter
     * builds a fresh Bundle on every read. It tries Parcelable before Serializable, so a type
     * implementing both is stored as Parcelable. A type implementing neither fails only when
     * navigation reads the arguments, not when the action is created. The key "mediaInfo" is the
     * one ExoPlayer2FragmentArgs.fromBundle reads back.
     */
    private data class ActionCountdownFragmentToExoPlayer2Fragment(
        val mediaInfo: MediaInfo,
    ) : NavDirections {
        override val actionId: Int = R.id.action_countdownFragment_to_exoPlayer2Fragment
        override val arguments: Bundle
            @Suppress("CAST_NEVER_SUCCEEDS")
            get() {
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

    /**
     * Same scheme as the player action, with the value stored under the key "content".
     */
    private data class ActionCountdownFragmentToMediaBrowseFragment(
        val content: Content,
    ) : NavDirections {
        override val actionId: Int = R.id.action_countdownFragment_to_mediaBrowseFragment
        override val arguments: Bundle
            @Suppress("CAST_NEVER_SUCCEEDS")
            get() {
                val result = Bundle()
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
    }

    companion object {
        fun actionCountdownFragmentToExoPlayer2Fragment(mediaInfo: MediaInfo): NavDirections =
                ActionCountdownFragmentToExoPlayer2Fragment(mediaInfo)

        /**
         * The nullable parameters are passed on as given, so a null reaches the alert destination
         * unchanged.
         */
        fun actionGlobalAlertFragment(
            breadcrumb: String?,
            title: String?,
            description: String?,
            actions: Array<Action>?,
            branding: Branding?,
        ): NavDirections = MainNavGraphDirections.actionGlobalAlertFragment(breadcrumb, title,
                description, actions, branding)

        fun actionGlobalExoPlayer2Fragment(mediaInfo: MediaInfo): NavDirections =
                MainNavGraphDirections.actionGlobalExoPlayer2Fragment(mediaInfo)

        fun actionGlobalPrePageFragment(): NavDirections =
                MainNavGraphDirections.actionGlobalPrePageFragment()

        fun actionGlobalCountdownFragment(mediaInfo: MediaInfo): NavDirections =
                MainNavGraphDirections.actionGlobalCountdownFragment(mediaInfo)

        fun actionGlobalWarningFragment(accessInfo: AccessInfo, branding: Branding?): NavDirections
                = MainNavGraphDirections.actionGlobalWarningFragment(accessInfo, branding)

        /**
         * Wraps content in the private action type without checking it; a Content that is neither
         * Parcelable nor Serializable throws only when the arguments are read.
         */
        fun actionCountdownFragmentToMediaBrowseFragment(content: Content): NavDirections =
                ActionCountdownFragmentToMediaBrowseFragment(content)
    }
}
