/*
 * Presents MediaInfo items as BundleCardView cards in a leanback row. Each card gets the
 * presenter's branding when created and again on bind, marks itself focused whenever focus
 * changes, and forwards clicks to the shared listener. A non-MediaInfo item throws
 * ClassCastException when bound.
 */
package no.brareren.tv.ui

import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import no.brareren.tv.models.Branding
import no.brareren.tv.models.MediaInfo

class BundleCardPresenter(
	private val branding: Branding?,
	private val cardClickListener: View.OnClickListener?,
) : Presenter() {

	override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
		val context = parent.context

		val cardView = BundleCardView(branding, context).apply {
			onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus -> setFocused(hasFocus) }
			setOnClickListener(cardClickListener)
		}

		return ViewHolder(cardView)
	}

	override fun onBindViewHolder(
		viewHolder: ViewHolder,
		item: Any
	) {
		val info = item as MediaInfo
		viewHolder.view.let {
			(it as BundleCardView).applyMediaInfo(branding, info)
		}
	}

	override fun onUnbindViewHolder(viewHolder: ViewHolder) {
	}
}
