/*
 * Checks a remote JSON version manifest at startup and sends the user either to an update alert or
 * to the pre-page, in both cases removing the splash destination from the back stack.
 * checkAvailableVersions records startTime, fetches the manifest on the IO dispatcher and compares
 * BuildConfig.VERSION_CODE with the minimum and available codes. Every failure path and every
 * no-update path ends in prePageNavigate. prePageNavigate waits until at least totalDelay ms have
 * passed since startTime, so the wait only applies once checkAvailableVersions has set startTime.
 * startPlayMarket opens the store listing and closes the task.
 */
package no.brareren.tv.utils

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavOptions

import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import no.brareren.tv.BuildConfig
import no.brareren.tv.MainNavGraphDirections
import no.brareren.tv.R
import no.brareren.tv.TvApp
import no.brareren.tv.ui.Action
import no.brareren.tv.ui.AlertFragment
import no.brareren.tv.ui.AlertFragmentDirections

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import timber.log.Timber

class UpdatesManager(val activity: FragmentActivity, val navController: NavController?){
    /**
     * Wall-clock ms when the version check began; it stays 0 until checkAvailableVersions runs,
     * which makes the delta in prePageNavigate large enough that no wait happens.
     */
    private var startTime: Long = 0
    /**
     * Minimum time in ms from the start of the check to the pre-page navigation.
     */
    private val totalDelay = 2000

    /**
     * Opens this app's store page and then finishes every activity in the task with
     * finishAffinity. On a device where DeviceUtils.isFireTv is true, any exception from the
     * launch leads to the pre-page instead of closing. Otherwise the market: scheme is tried
     * first, and the https Play link is used when no activity handles that scheme.
     */
    suspend fun startPlayMarket(){
        if(DeviceUtils.isFireTv(TvApp.appContext)){
            try {
                val asin = "AMAZON_APP_ASIN"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?asin=$asin"))
                activity.startActivity(intent)
                activity.finishAffinity()
            } catch (e: Exception) {
                Timber.e(e, "Can't navigate to Amazon AppStore")
                prePageNavigate()
            }
        } else {
            val appPackageName = activity.packageName
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
            } catch (anfe: ActivityNotFoundException) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
            }
            activity.finishAffinity()
        }
    }

    /*
    Expected response format:
    {
  "android-tv": {
    "available_version": {
      "name": "1.0.0",
      "code": 1
    },
    "notify_days": 14,
    "priority": "High",
    "min_version": {
      "name": "1.0.0",
      "code": 1
    }
  }
}*/

    fun checkAvailableVersions() {
        // Start of the minimum-delay window measured by prePageNavigate.
        startTime = Date().time
        // Each phase, and the whole call, is capped at 30 seconds.
        val client = OkHttpClient.Builder()
                .callTimeout(30, TimeUnit.SECONDS )
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()

        val request = Request.Builder()
                .url("https://updates-host.example/tv_apps_versions.json")
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .build()
        Timber.v("Check versions")
        // Runs the blocking execute() off the main thread. The coroutine belongs to the activity's
        // lifecycleScope, so it is cancelled when the activity is destroyed.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                if(response.code() == 200) {
                    // A missing body or missing "android-tv" object goes to the pre-page.
                    val responseStr = response.body()?.string() ?: "{}"
                    val androidTVJSON = JSONObject(responseStr).optJSONObject("android-tv")
                    androidTVJSON?.let {
                        Timber.v(it.toString())

                        // A missing version object gives code 0, so the comparisons below cannot
                        // trigger for any build code of 0 or more.
                        val availableVersionCode = it.optJSONObject("available_version")?.optInt("code") ?: 0
                        val availableVersionName = it.optJSONObject("available_version")?.optString("name") ?: ""

                        // getLong and getString throw JSONException when the key is missing or has
                        // the wrong type, and the catch below then goes to the pre-page.
                        val notifyDays = it.getLong("notify_days")
                        val priority = it.getString("priority")
                        val minimalVersionCode = it.optJSONObject("min_version")?.optInt("code") ?: 0
                        val minimalVersionName = it.optJSONObject("min_version")?.optString("name")


                        // The minimum version is checked before the available one, so a build
                        // below the minimum always gets the mandatory alert, whatever the
                        // priority.
                        if(BuildConfig.VERSION_CODE < minimalVersionCode){
                            //show alert
                            Timber.w("Mandatory update")
                            showAlert(navController, availableVersionName, true)
                        } else if(BuildConfig.VERSION_CODE < availableVersionCode){
                            // Only "high" and "medium" are handled, in any case. Any other
                            // priority shows nothing and goes to the pre-page.
                            if(priority.toLowerCase(Locale.ROOT) == "high"){
                                //show alert
                                Timber.w("High priority update available")
                                showAlert(navController, availableVersionName, true)
                            } else if(priority.toLowerCase(Locale.ROOT) == "medium"){
                                // The key includes the available code, so each newer version has
                                // its own notify window.
                                val versionCode = "Version-$availableVersionCode"
                                val firstNotifyTime = DeviceUtils.getFirstNotifyTime(versionCode)
                                val notifyElapsedTime = Date().time - firstNotifyTime
                                Timber.w("Medium priority update available, notify days: $notifyDays, already passed: ${TimeUnit.MILLISECONDS.toDays(notifyElapsedTime)}")
                                // With notify_days 14, the limit is 14 × 86,400,000 =
                                // 1,209,600,000 ms. Once more time than that has passed since the
                                // stored first-notify time, the alert becomes mandatory; before
                                // then it can be dismissed with Continue.
                                if(notifyElapsedTime > TimeUnit.DAYS.toMillis(notifyDays)){
                                    showAlert(navController, availableVersionName, true)
                                } else {
                                    DeviceUtils.setFirstNotifyTime(versionCode)
                                    showAlert(navController, availableVersionName, false)
                                }
                            } else {
                                prePageNavigate()
                            }
                        } else {
                            //version OK
                            prePageNavigate()
                        }
                    } ?: prePageNavigate()
                } else {
                    Timber.e("Can't load version info HTTP error: ${response.code()}")
                    prePageNavigate()
                }
                // Only reached when no exception was thrown above.
                response.close()
            } catch (e: Exception){
                // Network errors, JSON errors and missing required keys all end on the pre-page.
                Timber.e(e)
                prePageNavigate()
            }
        }
    }

    /**
     * If the response arrived 500 ms after startTime, delta is 500 and it waits 1500 ms; after
     * 2000 ms or more it navigates at once.
     */
    private suspend fun prePageNavigate(){
        val delta = Date().time - startTime
        if(delta < totalDelay) delay(totalDelay - delta)
        withContext(Dispatchers.Main){
            val toPrePage = MainNavGraphDirections.actionGlobalPrePageFragment()
            // Pops up to and including splashFragment, so Back from the pre-page does not return
            // to the splash.
            val navOptions = NavOptions.Builder().setPopUpTo(R.id.splashFragment, true, false).build()
            navController?.navigate(toPrePage, navOptions)
        }
    }

    /**
     * A mandatory alert offers Install and Exit; an optional one offers Install and Continue, each
     * with a matching message that includes the version name.
     */
    private suspend fun showAlert(navController: NavController?, availableName: String, mandatory: Boolean){
        val actions: Array<Action>
        if(mandatory) {
            actions = arrayOf(
                Action(AlertFragment.Actions.INSTALL, activity.getString(R.string.STR_INSTALL)),
                Action(AlertFragment.Actions.EXIT, activity.getString(R.string.STR_EXIT)))
        } else {
            actions = arrayOf(
                Action(AlertFragment.Actions.INSTALL, activity.getString(R.string.STR_INSTALL)),
                Action(AlertFragment.Actions.CONTINUE, activity.getString(R.string.STR_CONTINUE)))
        }
        val message = if(mandatory){
            activity.getString(R.string.STR_MANDATORY_UPDATE, availableName)
        } else {
            activity.getString(R.string.STR_NEW_APP_VERSION, availableName)
        }

        val action = AlertFragmentDirections.actionGlobalAlertFragment(
            "",
            activity.getString(R.string.STR_ALERT),
            message,
            actions,
            null
        )
        // Pops the splash destination the same way as prePageNavigate, so the alert replaces it.
        val globalOptions = NavOptions.Builder().setPopUpTo(R.id.splashFragment, true, false).build()
        // Navigation must run on the main thread, and callers invoke this from the IO dispatcher.
        withContext(Dispatchers.Main){
            navController?.navigate(action, globalOptions)
        }
    }
}
