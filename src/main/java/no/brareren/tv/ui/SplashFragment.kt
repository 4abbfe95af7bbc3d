package no.brareren.tv.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import no.brareren.tv.R

import timber.log.Timber

/**
 * Start destination: shows the logo while UpdatesManager, started from MainActivity.onStart,
 * checks the versions file. UpdatesManager navigates away, to the pre-page or to an update alert,
 * and pops this screen; the splash itself never navigates.
 */
class SplashFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.splash_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.v("Splash shown")
    }
}
