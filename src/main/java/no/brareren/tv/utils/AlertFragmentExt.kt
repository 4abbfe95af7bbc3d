/*
 * Shows an alert for a screen that must also be a Fragment by navigating to the global alert
 * destination. Each shorter showAlert overload fills its missing arguments with null and passes on
 * to the five-argument version. That version swaps nulls for default texts, builds the action and
 * navigates.
 */
package no.brareren.tv.utils

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import no.brareren.tv.R
import no.brareren.tv.models.Branding
import no.brareren.tv.ui.AlertFragmentDirections
import no.brareren.tv.ui.AlertScreen

class AlertFragmentExt(val screen: AlertScreen) {
    private val fragment: Fragment?
        get() = screen as? Fragment
    private val context: Context?
        get() = fragment?.context

    /**
     * Rejecting a screen that is not a Fragment here means the fragment getter's cast always
     * succeeds afterwards. Only the context can still be null.
     */
    init {
        if (screen !is Fragment) {
            throw IllegalArgumentException("'screen' should be a Fragment")
        }
    }

    fun showAlert(
            branding: Branding?
    ) {
        showAlert(null, branding)
    }

    fun showAlert(
            errorMessage: String?,
            branding: Branding?
    ) {
        showAlert(errorMessage, null, branding)
    }

    fun showAlert(
            errorMessage: String?,
            navOptions: NavOptions?,
            branding: Branding?
    ) {
        showAlert(null, null, errorMessage, navOptions, branding)
    }

    fun showAlert(
            breadcrumb: String?,
            errorMessage: String?,
            navOptions: NavOptions?
    ) {
        showAlert(breadcrumb, null, errorMessage, navOptions, null)
    }

    fun showAlert(
            breadcrumb: String?,
            title: String?,
            errorMessage: String?,
            navOptions: NavOptions?,
            branding: Branding?
    ) {
        // When the fragment has no context, for example while it is detached, the call returns and
        // no alert is shown.
        val context = context ?: return

        // The default breadcrumb is a fixed literal, while the default title and message come from
        // string resources.
        val newBreadcrumb = breadcrumb ?: "Ticket ID"
        val newTitle = title ?: context.getString(R.string.STR_ALERT)
        val newErrorMessage = errorMessage ?: context.getString(R.string.STR_TICKET_WITHOUT_STREAM)

        val action = AlertFragmentDirections.actionGlobalAlertFragment(newBreadcrumb, newTitle, newErrorMessage, null, branding)
        // If no NavController is found, nothing is navigated and the call ends quietly.
        val navController = fragment?.findNavControllerSafe() ?: return
        navController.navigate(action, navOptions)
    }
}
