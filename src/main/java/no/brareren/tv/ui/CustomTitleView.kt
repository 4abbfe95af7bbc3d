/*
 * A leanback title bar that inflates its own layout and acts as its own TitleViewAdapter.Provider.
 * Title text set through the adapter lands in the tvTitle TextView. On construction, a resized
 * info icon is placed at the start of tvValidityInfo. The adapter offers no search affordance and
 * ignores badge, search-click and visibility-flag calls, so only the title reaches the view.
 * titleView stays null until the first non-null title is set.
 */
package no.brareren.tv.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.leanback.widget.TitleViewAdapter
import no.brareren.tv.R
import no.brareren.tv.utils.getResizedDrawable

class CustomTitleView : RelativeLayout, TitleViewAdapter.Provider {

    private var titleView: TextView? = null

    /**
     * Returning null from getSearchAffordanceView means no search button is offered to leanback.
     */
    private val titleViewAdapter : TitleViewAdapter = object: TitleViewAdapter(){
        override fun getSearchAffordanceView(): View? {
            return null
        }
        override fun setTitle(titleText: CharSequence?) {
            this@CustomTitleView.setTitle(titleText)
        }
        override fun setBadgeDrawable(drawable: Drawable?) {

        }
        private fun updateBadgeVisibility(visible : Boolean){
            if(visible){
                titleView!!.visibility = VISIBLE
            } else {
                titleView!!.visibility = GONE
            }

        }
        override fun setOnSearchClickedListener(listener: View.OnClickListener) {

        }

        override fun updateComponentsVisibility(flags: Int) {

        }
    }
    constructor(context: Context?) : this(context, null)

    constructor(context: Context?, attrs: AttributeSet?)
            : this(context, attrs, 0)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : this(context, attrs, defStyleAttr, 0)

    /**
     * Every shorter constructor chains to this one. When context is null, the layout is still
     * inflated but the icon step is skipped.
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) {
        View.inflate(context, R.layout.custom_title_view, this)
        context?.let {
            findViewById<TextView>(R.id.tvValidityInfo)
                .setCompoundDrawables(getResizedDrawable(it,
                    R.drawable.ic_baseline_info_24,
                    14),
                    null,
                    null,
                    null)

        }

    }

    /**
     * A null title leaves the current text and visibility as they were. Otherwise tvTitle is
     * looked up again, and the cached reference is what setBadgeDrawable relies on.
     */
    fun setTitle(title: CharSequence?) {
        if (title != null) {
            titleView = findViewById(R.id.tvTitle)
            titleView?.text = title
            titleView?.visibility = VISIBLE
        }
    }

    /**
     * Hides the title only after setTitle has found titleView; before that, the call has no
     * effect. A null drawable changes nothing, so it never makes the title visible again.
     */
    fun setBadgeDrawable(drawable: Drawable?) {
        if (drawable != null)
            titleView?.visibility = GONE
    }

    override fun getTitleViewAdapter(): TitleViewAdapter {
        return titleViewAdapter
    }
}
