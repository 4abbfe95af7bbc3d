package no.brareren.tv.ui

import androidx.leanback.app.VideoSupportFragment

/**
 * Video support fragment that replaces a zero video width with 1
 */
open class AppVideoSupportFragment : VideoSupportFragment() {

	override fun onVideoSizeChanged(
		width: Int,
		height: Int
	) {
		var updatedWidth = width
		// A zero width becomes 1. Size changes are dropped when there is no view.
		updatedWidth = if (updatedWidth == 0) 1 else updatedWidth
		if (view != null) {
			super.onVideoSizeChanged(updatedWidth, height)
		}
	}

}
