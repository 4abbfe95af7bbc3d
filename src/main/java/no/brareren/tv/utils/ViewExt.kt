package no.brareren.tv.utils

import android.view.View

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * Invisible: the view keeps its place in the layout.
 */
fun View.hide() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.goneIf(condition: Boolean) {
    visibility = if (condition) View.GONE else View.VISIBLE
}
