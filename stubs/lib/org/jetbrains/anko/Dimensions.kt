// Stand-in for org.jetbrains.anko (Anko Commons, `dip`): a small working replacement of the library,
// written from this app's callers.
package org.jetbrains.anko

import android.content.Context

/**
 * Converts [value] density-independent pixels to pixels by the display density.
 */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
