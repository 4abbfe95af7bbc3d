package no.brareren.tv.utils

import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.FragmentNavigator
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

/**
 * For a route to another screen: also null once this fragment is no longer the current destination,
 * so a route that arrives late is dropped. Alerts, a global action from any destination, don't use it.
 */
fun Fragment.findNavControllerForRoute(): NavController? =
    findNavControllerSafe()?.takeIf { (it.currentDestination as? FragmentNavigator.Destination)?.className == javaClass.name }
