@file:JvmName("FragmentExtKt")

package no.brareren.tv.utils

import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.findNavController
import timber.log.Timber

/**
 * findNavController throws when no NavController is found. This logs and returns null instead, so
 * callers must handle null. It is also null once this fragment is no longer the current
 * destination, so a route that arrives late is dropped.
 */
fun Fragment.findNavControllerSafe(): NavController? {
    return try {
        findNavController().takeIf { (it.currentDestination as? FragmentNavigator.Destination)?.className == javaClass.name }
    }
    catch (e: Exception) {
        Timber.e(e, "Can't find nav controller")
        null
    }
}
