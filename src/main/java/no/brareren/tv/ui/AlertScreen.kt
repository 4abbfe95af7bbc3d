/*
 * Declares three alert overloads, from a message with navigation options down to branding alone,
 * which AppBaseFragment implements.
 */
package no.brareren.tv.ui

import androidx.navigation.NavOptions
import no.brareren.tv.models.Branding

interface AlertScreen {

	fun showAlert(
		errorMessage: String?,
		navOptions: NavOptions?,
		branding: Branding?
	)

	fun showAlert(
		errorMessage: String?,
		branding: Branding?
	)

	fun showAlert(branding: Branding?)

}
