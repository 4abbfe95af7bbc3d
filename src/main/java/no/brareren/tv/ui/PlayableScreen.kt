/*
 * Adds access-info handling and navigation to the media browser or the player on top of
 * AlertScreen.
 */
package no.brareren.tv.ui

import no.brareren.tv.models.AccessInfo
import no.brareren.tv.models.Content
import no.brareren.tv.models.MediaInfo

interface PlayableScreen : AlertScreen {
  fun handleAccessInfo(accessInfo: AccessInfo)

  fun navigateToMediaBrowser(content: Content)

  fun navigateToPlayer(mediaInfo: MediaInfo)
}
