/*
 * Checks the version check that runs at start and on each return to the app. The check reads a
 * versions.json that each test writes. A min_version above ours or a high priority makes the
 * update mandatory, a low priority goes on to the pre-page, and a medium priority is optional
 * until notify_days have passed since the first notice. The time of that first notice is stored
 * under "Version-<code>" in DeviceUtils' preferences. The top-level helpers (requests, restart,
 * waitForAlert, click) extend AppTest, so any test class can use them.
 */
package no.brareren.tv

import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.util.concurrent.TimeUnit
import no.brareren.tv.ui.MainActivity
import no.brareren.tv.utils.DeviceUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class VersionCheckTest : AppTest() {
    /**
     * The exact action sets of each kind of alert. waitForAlert also fails if any other of the
     * three labels is shown.
     */
    private val mandatory = listOf("Install", "Exit")
    private val optional = listOf("Install", "Continue")

    @Test
    fun upToDateGoesToThePrePageNoSoonerThanTwoSecondsAfterTheCheckBegan() {
        // Available equals the app's own code 128, so there is no update.
        versions(available = 128, priority = "high", min = 128)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // The activity is only created here, so that the listener is in place and the clock starts
        // just before the check begins on start.
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        var arrived = 0L
        nav.addOnDestinationChangedListener { _, destination, _ ->
            if (destination.id == R.id.prePageFragment) arrived = System.currentTimeMillis()
        }
        val began = System.currentTimeMillis()
        controller.start().postCreate(null).resume().visible()
        waitForScreen("prePageFragment")
        // The pre-page may come no sooner than 2000 ms after start, even with nothing to update.
        assertTrue("arrived after ${arrived - began} ms", arrived - began >= 2000)
        assertEquals(listOf("prePageFragment"), backStack())
        assertTrue(requests().any { it.startsWith("GET updates-host.example /tv_apps_versions.json") })
    }

    @Test
    fun aBodyWithoutNotifyDaysPassesThenAMinVersionAboveOursIsMandatoryAndInstallOpensTheStore() {
        // With notify_days null, the key is left out of the body, and the app still reaches the
        // pre-page although 130 is newer.
        versions(available = 130, priority = "high", min = 1, notifyDays = null)
        launch()
        waitForScreen("prePageFragment")
        assertEquals(listOf("prePageFragment"), backStack())

        // A min code of 129, above ours, makes the update mandatory even at low priority.
        versions(available = 129, priority = "low", min = 129, name = "2.1.0")
        restart()
        val message = "Version 2.1.0 is required. Please install the update to continue."
        waitForAlert(message, mandatory)

        click("Install")
        // Install finishes the activity; the started intent is read from Robolectric's shadow.
        waitFor("the store") { activity.isFinishing }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=no.brareren.tv", intent.dataString)
    }

    @Test
    fun aBodyWithoutTheTvObjectAndANewerLowPriorityVersionGoToThePrePage() {
        // A body without the android-tv object is treated as up to date.
        write("versions.json", "{}")
        launch()
        waitForScreen("prePageFragment")
        // The first activity is torn down before the second launch builds a new one.
        controller.pause().stop().destroy()
        versions(available = 129, priority = "low", min = 1)
        launch()
        waitForScreen("prePageFragment")
        assertEquals(listOf("prePageFragment"), backStack())
    }

    @Test
    fun highPriorityIsMandatoryAndInstallOnFireTvOpensAmazon() {
        versions(available = 129, priority = "High", min = 1, name = "3.0.0")
        launch()
        waitForAlert("Version 3.0.0 is required. Please install the update to continue.", mandatory)
        // The mandatory alert replaces the splash, so it is all that is on the back stack.
        assertEquals(listOf("alertFragment"), backStack())
        // An alert with actions is left only through one of them.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals("alertFragment", destination())
        assertFalse(activity.isFinishing)

        // With the fire_tv system feature set, Install opens the other store's link instead.
        shadowOf(activity.packageManager).setSystemFeature("amazon.hardware.fire_tv", true)
        click("Install")
        waitFor("the store") { activity.isFinishing }
        assertEquals("http://www.amazon.com/gp/mas/dl/android?asin=AMAZON_APP_ASIN", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun mediumIsOptionalUntilNotifyDaysHavePassedSinceTheFirstNotice() {
        versions(available = 131, priority = "Medium", min = 1, name = "4.0.0")
        val launched = System.currentTimeMillis()
        launch()
        waitForAlert("A new version (4.0.0) is available.", optional)
        val firstNotice = prefs().getLong("Version-131", 0)
        // The first notice is stored when the alert is first shown, so it is not earlier than the
        // launch time.
        assertTrue(firstNotice >= launched)

        click("Continue")
        waitForScreen("prePageFragment")
        assertEquals(listOf("prePageFragment"), backStack())

        // Moving the notice 15 days back passes the 14 notify_days, so the same version turns
        // mandatory on restart.
        prefs().edit().putLong("Version-131", firstNotice - TimeUnit.DAYS.toMillis(15)).commit()
        restart()
        waitForAlert("Version 4.0.0 is required. Please install the update to continue.", mandatory)
        click("Exit")
        assertTrue(activity.isFinishing)
        // Exit finishes the app without starting any activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * notify_days, with its trailing comma, is written only when not null. For example,
     * versions(129, "low", 129, name = "2.1.0") gives available 129, notify_days 14 and min 129.
     */
    private fun versions(available: Int, priority: String, min: Int, notifyDays: Int? = 14, name: String = "2.0.1") =
        write("versions.json", """{"android-tv": {"available_version": {"name": "$name", "code": $available},
            ${notifyDays?.let { "\"notify_days\": $it," } ?: ""} "priority": "$priority",
            "min_version": {"name": "1.0.0", "code": $min}}}""")

    /** The preferences DeviceUtils reads; it keeps those of the first app created in the JVM. */
    private fun prefs() = DeviceUtils::class.java.getDeclaredField("prefs")
        .apply { isAccessible = true }.get(DeviceUtils) as SharedPreferences
}

/** The requests the stand-in server has logged, one per line. */
fun AppTest.requests(): List<String> = File(records, "requests.log").takeIf { it.exists() }?.readLines().orEmpty()

/** Leaves the app and comes back to it, which runs the version check again. */
fun AppTest.restart() {
    // Steps through pause, stop, restart and resume on the same activity; no new activity is
    // created.
    controller.pause().stop().restart().resume()
}

/** Waits for the alert showing [message] with exactly [actions], and for its ALERT event; returns the event. */
fun AppTest.waitForAlert(message: String, actions: List<String> = emptyList()): JSONObject {
    // Waits until the alert is the destination and the message and every action are among the
    // visible texts.
    waitFor("alert $message") { destination() == "alertFragment" && texts().containsAll(actions + message) }
    // Makes the action set exact: no other known label may be shown.
    assertFalse(texts().any { it in listOf("Install", "Exit", "Continue") - actions })
    var event: JSONObject? = null
    waitFor("ALERT event") {
        // Takes the latest ALERT event whose info equals the message. It is re-read on each poll,
        // so the last match found is the one returned.
        event = events().lastOrNull { it.optString("event") == "ALERT" && it.optString("info") == message }
        event != null
    }
    return event!!
}

/** Clicks the visible text like a remote's OK: on its nearest clickable view. */
fun AppTest.click(text: String) {
    // Searches depth first, skipping hidden subtrees, for the first TextView whose text matches
    // exactly.
    fun find(view: View): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    var target = find(activity.window.decorView)
    // Climbs to the nearest ancestor with a click listener. The !! fails the test when there is
    // none.
    while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
    target!!.performClick()
    idle()
}
