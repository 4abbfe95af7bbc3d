/*
 * Stateless top-level helpers for parsing colours with a fallback, formatting durations, sizing
 * drawables in dp and logging the navigation back stack.
 */
package no.brareren.tv.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import kotlin.math.roundToLong

import org.jetbrains.anko.dip

import timber.log.Timber

/**
 * Returns null for null, blank or unparsable input, logging the parse failure, so callers can
 * choose a fallback.
 */
fun parseColor(colorStr: String?): Int?{
    if(colorStr.isNullOrBlank()) return null
    return try {
        Color.parseColor(colorStr)
    } catch (e: Exception){
        Timber.e(e, "Can't parse $colorStr")
        null
    }
}

fun parseColor(colorStr: String?, defaultColor: Int) = parseColor(colorStr) ?: defaultColor


/**
 * Rounds to the nearest whole day, for example 129,600,000 ms (1.5 days) gives "2" and 43,000,000
 * ms gives "0".
 */
fun durationToDays(durationMs: Long): String {
    return ((durationMs.toDouble()/1000/60/60/24).roundToLong()).toString()
}

/**
 * Whole seconds only. For example 3,725,000 ms gives 3725 s and "1:02:05", while 65,000 ms stays
 * below an hour and gives "01:05". A null input gives "00:00".
 */
fun formatDuration(durationMs: Long?): String {
    return if(durationMs != null) {
        val sec = durationMs / 1000
        val formatted = if (sec >= 3600) String.format("%d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60)
        else String.format("%02d:%02d", (sec % 3600) / 60, sec % 60)
        formatted ?: "00:00"
    } else "00:00"
}

fun getResizedDrawable(context: Context, resId: Int, size: Int): Drawable?{
    Timber.v("resize drawable $resId $size")
    val resDrawable = ContextCompat.getDrawable(context, resId)
    // Converts size from dp to pixels, and the bounds form a square of that many pixels.
    val dipValue = context.dip(size)
    return resDrawable?.apply {
        this.setBounds(0, 0, dipValue, dipValue)
    }
}

fun printBackStack(tag: String, fragment: Fragment) {
    fragment.findNavController()?.let {
        val buffer = StringBuffer()
        // Entries are appended from the bottom of the stack to the top.
        it.currentBackStack.value.forEach { entry ->
            buffer.append("<<").append("${entry.destination.displayName} (${entry.destination.id})")
        }
        Timber.v("$tag>> ${fragment.javaClass.simpleName}: backStack: $buffer")
    }
}
