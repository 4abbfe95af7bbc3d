/*
 * Lists the navigation actions that can be taken from the warning screen. Each function forwards
 * its arguments unchanged to the matching global action in MainNavGraphDirections and returns the
 * NavDirections, which the caller then passes to a NavController. The constructor is private, so
 * the functions are only reached through the companion.
 */
package no.brareren.tv.ui

import androidx.navigation.NavDirections
import no.brareren.tv.MainNavGraphDirections
import no.brareren.tv.models.AccessInfo
import no.brareren.tv.models.Branding
import no.brareren.tv.models.MediaInfo

class WarningFragmentDirections private constructor() {
    companion object {
        fun `actionGlobalAlertFragment`(
            breadcrumb: String?,
            title: String?,
            description: String?,
            actions: Array<Action>?,
            branding: Branding?
        ): NavDirections {
            return MainNavGraphDirections.actionGlobalAlertFragment(breadcrumb, title, description, actions, branding)
        }

        fun `actionGlobalExoPlayer2Fragment`(
            mediaInfo: MediaInfo
        ): NavDirections {
            return MainNavGraphDirections.actionGlobalExoPlayer2Fragment(mediaInfo)
        }

        fun `actionGlobalPrePageFragment`(): NavDirections {
            return MainNavGraphDirections.actionGlobalPrePageFragment()
        }

        fun `actionGlobalCountdownFragment`(
            mediaInfo: MediaInfo
        ): NavDirections {
            return MainNavGraphDirections.actionGlobalCountdownFragment(mediaInfo)
        }

        /**
         * Leads back to the warning screen itself; the accessInfo and branding passed here are
         * what WarningFragmentArgs reads on arrival.
         */
        fun `actionGlobalWarningFragment`(
            accessInfo: AccessInfo,
            branding: Branding?
        ): NavDirections {
            return MainNavGraphDirections.actionGlobalWarningFragment(accessInfo, branding)
        }
    }
}
