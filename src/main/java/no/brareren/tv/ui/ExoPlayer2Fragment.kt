package no.brareren.tv.ui

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Weekday, day, full month, year, 24-hour time and full zone name, in the device locale.
 */
val formatter = SimpleDateFormat("EEEE, dd MMMM yyyy, HH:mm zzzz", Locale.getDefault())
