/*
 * Presents a leanback row of items for one Content, with shadows and the default selection dimming
 * turned off. Its header presenter colors the row title with the branding foreground color
 * whenever that color parses.
 */
package no.brareren.tv.ui

import android.view.ViewGroup
import android.widget.TextView

import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter

import no.brareren.tv.R
import no.brareren.tv.models.Content
import no.brareren.tv.utils.parseColor

class BundleListRowPresenter(val content: Content) : ListRowPresenter() {
  init {
    shadowEnabled = false
    headerPresenter = BundleRowHeaderPresenter(content)
  }

  override fun isUsingDefaultListSelectEffect(): Boolean {
    return false
  }

  private class BundleRowHeaderPresenter(val content: Content) :
    RowHeaderPresenter() {

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
      val holder = super.onCreateViewHolder(parent)
      val view = holder.view

      // The color is set once per created header view holder, not on bind. If branding is null,
      // the view is missing or the color does not parse, the default header color stays.
      content.branding?.let { branding ->
        val tv = view.findViewById<TextView>(R.id.row_header)
        if (tv != null) {
          val color = branding.foregroundColor
          parseColor(color)?.let {
            tv.setTextColor(it)
          }
        }
      }

      return holder
    }

  }
}
