/*
 * Toggles subtitle rendering on an ExoPlayer DefaultTrackSelector. findCaptionTrackIndexes picks
 * renderer indexes of a given type from the current mapped track info. switchCaptions disables
 * each text renderer and clears its overrides, or enables it and forces the first track of the
 * first group.
 */
package no.brareren.tv.utils

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import timber.log.Timber

fun findCaptionTrackIndexes(
    trackSelector: DefaultTrackSelector,
    rendererType: Int
): List<Int> {
    // Before tracks are mapped the info is null, giving an empty range, so switchCaptions changes
    // nothing.
    return (0 until (trackSelector.currentMappedTrackInfo?.rendererCount ?: 0))
        .filter {
            Timber.v("renderer type: ${trackSelector.currentMappedTrackInfo?.getRendererType(it)}")
            trackSelector.currentMappedTrackInfo?.getRendererType(it) == rendererType
        }
}

fun switchCaptions(trackSelector: DefaultTrackSelector, disabled: Boolean) {
    for (position in findCaptionTrackIndexes(trackSelector, C.TRACK_TYPE_TEXT)) {
        Timber.v("renderer position: $position disabled: $disabled")
        // Each pass rebuilds from the parameters already applied, so settings made for earlier
        // renderers are kept.
        val parameters = trackSelector.buildUponParameters()
            .setRendererDisabled(position, disabled)
        if (disabled) {
            parameters.clearSelectionOverrides(position)
        } else {
            val mappedInfo = trackSelector.currentMappedTrackInfo
            if (mappedInfo != null) {
                val groups = mappedInfo.getTrackGroups(position)
                // SelectionOverride(0, 0) needs group 0 with at least one track, which these
                // checks ensure.
                if (groups.length > 0) {
                    if (groups[0].length > 0) {
                        parameters.setSelectionOverride(
                            position,
                            groups,
                            DefaultTrackSelector.SelectionOverride(0, 0)
                        )
                    }
                }
            }
        }
        trackSelector.setParameters(parameters.build())
    }
}
