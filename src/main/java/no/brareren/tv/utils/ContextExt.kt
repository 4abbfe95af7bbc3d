/*
 * Every Context shares one file-level value, null until first set.
 */
package no.brareren.tv.utils

import android.content.Context

var Context.currentCountry: String?
    get() = currentCountryExt
    set(value) {
        currentCountryExt = value
    }

private var currentCountryExt: String? = null
