/*
 * Builds colour state lists for action buttons from a Branding, passing app resource colours to
 * parseColor as fallbacks. ColorStateList uses the first state set that matches, so the order of
 * the arrays decides which state wins, and the empty set at the end matches everything else.
 */
package no.brareren.tv.utils

import android.content.Context
import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import no.brareren.tv.R
import no.brareren.tv.models.Branding

class BrandingHelper(val context: Context, val branding: Branding) {
    fun getBrandedActionItemColor(): ColorStateList {
        // Focused wins over pressed, and a view that is neither focused nor pressed gets
        // transparent.
        val states = arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf(android.R.attr.state_pressed),
                intArrayOf())
        val colors = intArrayOf(
                parseColor(branding.buttonNormalColor,
                        ContextCompat.getColor(context, R.color.ng_yellow)),
                parseColor(branding.buttonSelectedColor,
                        ContextCompat.getColor(context, R.color.ng_sage_green)),
                ContextCompat.getColor(context, android.R.color.transparent)
        )

        return ColorStateList(states, colors)
    }

    fun getBrandedActionTextColor(): ColorStateList {
        // Focused and window-focused both take the normal text colour and pressed takes the
        // selected one, so the transparent catch-all applies only when none of the three holds.
        val states = arrayOf(intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_window_focused),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf())
        val colors = intArrayOf(
                parseColor(branding.buttonTextNormalColor, ContextCompat.getColor(context, R.color.white)),
                parseColor(branding.buttonTextNormalColor, ContextCompat.getColor(context, R.color.white)),
                parseColor(branding.buttonTextSelectedColor, ContextCompat.getColor(context, R.color.white)),
                ContextCompat.getColor(context, android.R.color.transparent)
        )
        return ColorStateList(states, colors)
    }
}
