/*
 * Stand-in for the Android host, for the README start command: it starts the stand-in server on
 * stubs/data, lets Robolectric create TvApp from the manifest and start MainActivity, and runs the
 * main looper in real time. It prints each screen (navigation destination and visible texts),
 * saves a PNG of it under target/screens/, and reads standard input: BACK presses a remote's Back
 * key, a line equal to a visible text or content description clicks it; any other line is typed
 * into the focused text field and Done is pressed. Each activity the app starts through the host is
 * printed. It ends at the end of input once the screen has settled (3 s without a change but in
 * digits), or when the app finishes.
 */
package no.brareren.tv.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import no.brareren.tv.R
import no.brareren.tv.stub.StubServer
import no.brareren.tv.ui.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class Launcher {
    private val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
    private var lastScreen = ""
    private var shots = 0
    private var changedAt = System.currentTimeMillis()

    @Test
    fun run() {
        StubServer.start(File(System.getProperty("stub.data", "stubs/data")), File("target/stub-records"))
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { input.put(it) }
            input.put(END)
        }
        // A TV has a remote, not a touch screen.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        // Printed as it happens, so that a screen left before the first report still shows.
        activity.findNavController(R.id.nav_host_fragment).addOnDestinationChangedListener { _, destination, _ ->
            println("-> " + activity.resources.getResourceEntryName(destination.id))
        }
        controller.start().postCreate(null).resume().visible()
        report(activity)
        var ended = false
        while (!activity.isFinishing) {
            idle(50)
            report(activity)
            val settled = System.currentTimeMillis() - changedAt > SETTLE_MS
            if (ended) {
                if (settled) break
                continue
            }
            if (!settled) continue
            val line = input.poll() ?: continue
            if (line == END) ended = true else act(activity, line)
            printStarted(activity)
            changedAt = System.currentTimeMillis()
        }
        printStarted(activity)
        println(if (activity.isFinishing) "== app finished" else "== end of input")
    }

    private fun idle(ms: Long) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    private fun report(activity: MainActivity) {
        val destination = try {
            activity.findNavController(R.id.nav_host_fragment).currentDestination?.let {
                activity.resources.getResourceEntryName(it.id)
            }
        } catch (e: Exception) {
            null
        }
        val root = activity.window.decorView
        val screen = "[$destination] " + texts(root).joinToString(" | ")
        if (screen == lastScreen) return
        val newDestination = !lastScreen.startsWith("[$destination]")
        // A ticking clock (countdown, player position) changes digits only: the screen stays settled.
        if (screen.filterNot { it.isDigit() } != lastScreen.filterNot { it.isDigit() }) changedAt = System.currentTimeMillis()
        lastScreen = screen
        println(screen)
        if (newDestination && root.width > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(screens, "%02d-%s.png".format(++shots, destination)).outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    }

    /** A view's visible text, or for a clickable other view (an icon button) its content description. */
    private fun label(view: View): String? = (if (view is TextView) view.text else view.contentDescription?.takeIf { view.hasOnClickListeners() })
        ?.toString()?.trim()?.replace('\n', ' ')?.takeIf { it.isNotEmpty() }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> listOfNotNull(label(view)) + (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOfNotNull(label(view))
    }

    private fun find(view: View, text: String): View? = when {
        !view.isShown -> null
        !(view is EditText && view.isFocusable) && label(view) == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Robolectric records the activities the app starts; there is no store or browser to open them. */
    private fun printStarted(activity: MainActivity) {
        while (true) {
            val intent = shadowOf(activity.application).nextStartedActivity ?: return
            println("== started ${intent.action} ${intent.data}")
        }
    }

    private fun act(activity: MainActivity, line: String) {
        println("> $line")
        if (line == "BACK") {
            // As a remote sends it: down and up through the activity's key dispatch.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            return
        }
        var target = find(activity.window.decorView, line)
        while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
        if (target != null) {
            // A remote moves to the control before OK.
            target.requestFocus()
            target.performClick()
            return
        }
        // Like a remote: OK on the focused control until a text field takes the focus.
        repeat(20) {
            val focused = activity.window.decorView.findFocus()
            if (focused is EditText) {
                focused.setText(line)
                focused.onEditorAction(EditorInfo.IME_ACTION_DONE)
                return
            }
            if (it == 0) println("== OK on ${focused?.javaClass?.simpleName}").also { focused?.performClick() }
            idle(100)
        }
        println("== no text field to type into")
    }

    companion object {
        private const val END = "\u0000end"
        private const val SETTLE_MS = 3000L

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
