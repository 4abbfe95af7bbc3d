package no.brareren.tv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.NavGraph
import androidx.navigation.findNavController
import java.io.File
import java.time.Duration
import no.brareren.tv.elastic.ElasticHelper
import no.brareren.tv.models.SessionMonitor
import no.brareren.tv.stub.StubServer
import no.brareren.tv.utils.AppAnalytics
import org.json.JSONObject
import no.brareren.tv.ui.MainActivity
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import androidx.test.platform.app.InstrumentationRegistry
import timber.log.Timber

/**
 * Starts the stand-in server on the test's own data folder, then the app as MainActivity joins it.
 * The application is created lazily, at launch, so that TvApp's first calls find the server.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
abstract class AppTest {
    @get:Rule
    val folder = TemporaryFolder()
    lateinit var data: File
    lateinit var records: File
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val nav: NavController get() = activity.findNavController(R.id.nav_host_fragment)

    @Before
    fun startServer() {
        data = folder.newFolder("data")
        records = folder.newFolder("records")
        StubServer.start(data, records)
    }

    @After
    fun stopApp() {
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        // The monitor is one per JVM: a check left running would answer from the next test's data.
        SessionMonitor.instance.stopSessionMonitoring()
        Timber.uprootAll()
    }

    fun write(path: String, text: String) = File(data, path).apply { parentFile.mkdirs(); writeText(text) }

    /** Each destination shown, with the time it was shown (ms since the activity started). */
    val visited = mutableListOf<Pair<String, Long>>()

    fun launch(): MainActivity {
        // A TV has a remote, not a touch screen.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val started = System.currentTimeMillis()
        nav.addOnDestinationChangedListener { _, destination, _ ->
            visited += activity.resources.getResourceEntryName(destination.id) to System.currentTimeMillis() - started
        }
        controller.start().postCreate(null).resume().visible()
        return activity
    }

    /** Lets real time pass, and the main looper with it. */
    fun idle(ms: Long = 50) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what; screen: ${destination()} ${texts()}")
            idle()
        }
    }

    fun destination(): String? = nav.currentDestination?.let { activity.resources.getResourceEntryName(it.id) }

    /** The destinations on the back stack, the graph itself left out. */
    fun backStack(): List<String> = nav.currentBackStack.value.map { it.destination }
        .filter { it !is NavGraph }.map { activity.resources.getResourceEntryName(it.id) }

    fun waitForScreen(name: String, timeoutMs: Long = 15000) = waitFor(name, timeoutMs) { destination() == name }

    /**
     * The entries AppAnalytics has written and not yet shipped. Its ElasticHelper lives as long as
     * the JVM, so its folder is that of the first app created in it.
     */
    fun events(): List<JSONObject> {
        val helper = AppAnalytics::class.java.getDeclaredField("elasticManager")
            .apply { isAccessible = true }.get(AppAnalytics)
        val folder = ElasticHelper::class.java.getDeclaredField("elasticFolder")
            .apply { isAccessible = true }.get(helper) as String
        return File(folder).listFiles().orEmpty().sortedBy { it.name }
            .flatMap { it.readLines() }.mapNotNull { runCatching { JSONObject(it) }.getOrNull() } // the last may be half written
    }

    fun waitForEvent(event: AppAnalytics.Event, refNumber: String? = null): JSONObject {
        var found: JSONObject? = null
        waitFor("event $event") {
            found = events().lastOrNull { it.optString("event") == event.name && (refNumber == null || it.optString("ref_num") == refNumber) }
            found != null
        }
        return found!!
    }

    fun texts(view: View = activity.window.decorView): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
