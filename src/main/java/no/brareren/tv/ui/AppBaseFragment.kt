/*
 * Gives fragments a shared base that follows the session and shows alerts. An AlertFragmentExt
 * created in onCreate receives every showAlert call, so showAlert must not run before onCreate.
 * The SessionMonitor subscription lasts from onViewCreated to onDestroyView, matching the view's
 * lifetime. subscribeLiveData turns each unhandled error event of a view model into an alert with
 * no branding, and the two keyboard helpers show or hide the input method for a view.
 */
package no.brareren.tv.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import no.brareren.tv.models.Branding
import no.brareren.tv.models.SessionMonitor
import no.brareren.tv.utils.AlertFragmentExt
import no.brareren.tv.viewModels.AppBaseViewModel
import timber.log.Timber

abstract class AppBaseFragment : Fragment(), AlertScreen {
	private lateinit var alertExt: AlertFragmentExt

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		alertExt = AlertFragmentExt(this)
	}

	override fun onViewCreated(
		view: View,
		savedInstanceState: Bundle?
	) {
		SessionMonitor.instance.subscribeFragment(this)
		super.onViewCreated(view, savedInstanceState)
	}

	override fun onDestroyView() {
		SessionMonitor.instance.unsubscribeFragment(this)
		super.onDestroyView()
	}

	fun subscribeLiveData(appViewModel: AppBaseViewModel) {
		// Must be called after the view exists, because viewLifecycleOwner is used; observation
		// then stops when the view is destroyed.
		appViewModel.errorsLiveData.observe(
			viewLifecycleOwner
		) {
			it.getContentIfNotHandled()?.let { event -> showAlert(event, null) }
		}
	}

	fun showSoftKeyboard(view: View) {
		Timber.v("show keyboard $view")
		val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
		imm?.showSoftInput(view, 0)
	}

	fun hideSoftKeyboard() {
		activity?.let { currentActivity ->
			val imm = currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			view?.let { currentView -> imm.hideSoftInputFromWindow(currentView.windowToken, 0) }
		}
	}

	override fun showAlert(branding: Branding?) {
		alertExt.showAlert(branding)
	}

	override fun showAlert(
		errorMessage: String?,
		branding: Branding?
	) {
		alertExt.showAlert(errorMessage, branding)
	}

	override fun showAlert(
		errorMessage: String?,
		navOptions: NavOptions?,
		branding: Branding?
	) {
		alertExt.showAlert(errorMessage, navOptions, branding)
	}

}
