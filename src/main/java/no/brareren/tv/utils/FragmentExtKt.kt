@file:JvmName("FragmentExtKt")

package no.brareren.tv.utils

import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import timber.log.Timber

/**
 * findNavController throws when no NavController is found. This logs and returns null instead, so
 * callers must handle null.
 */
fun Fragment.findNavControllerSafe(): NavController? {
    return try {
        findNavController()
    }
    catch (e: Exception) {
        Timber.e(e, "Can't find nav controller")
        null
    }
}
