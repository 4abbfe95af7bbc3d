/*
 * Entry activity: logs the app-start event, sets the layout and finds the nav host's controller.
 * On each start it runs a version check with that controller.
 */
package no.brareren.tv.ui

import android.os.Bundle

import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.findNavController

import no.brareren.tv.R
import no.brareren.tv.utils.AppAnalytics
import no.brareren.tv.utils.UpdatesManager

class MainActivity : FragmentActivity() {

    private lateinit var navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppAnalytics.writeEntry(null, AppAnalytics.Event.START_APP)

        setContentView(R.layout.activity_main)
        // This must run before onStart, because the lateinit navController is read there.
        navController = findNavController(R.id.nav_host_fragment)
    }

    override fun onStart() {
        super.onStart()
        // A new UpdatesManager is made on every start, so the check repeats each time the activity
        // becomes visible.
        UpdatesManager(this, navController).checkAvailableVersions()
    }
}
