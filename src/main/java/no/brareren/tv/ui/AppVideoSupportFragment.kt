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
		// A zero width becomes 1. Size changes are dropped when there is no view.
		val updatedWidth = if (width == 0) 1 else width
		if (view != null) {
			super.onVideoSizeChanged(updatedWidth, height)
		}
	}

}
