/*
 * Plays the live HLS stub media on the player screen and checks the player's lifecycle and Back
 * handling. The test first checks the master playlist fetch and the debug overlay. It then checks
 * that stopping the activity releases the player and starting it again builds a new one. An alert
 * opened afterwards must pop on Back without finishing the app, while Back on the player itself
 * finishes the app. The player is reached through private fields, read by reflection.
 */
package no.brareren.tv

import android.widget.TextView
import com.google.android.exoplayer2.SimpleExoPlayer
import java.io.File
import no.brareren.tv.ui.ExoPlayerFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BasicPlayerTest : AppTest() {
    /**
     * Counts the recorded GETs of the live master playlist; the test expects one more after each
     * start of the player.
     */
    private fun fetches() = requests().count { "GET live.example /hls/master.m3u8" in it }

    /**
     * Takes the single child fragment of the navigation host's primary fragment; single() fails if
     * there are none or several.
     */
    private fun player() = ExoPlayerFragment::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }
        .get(activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.single()) as SimpleExoPlayer

    /**
     * Reads the player's private playerReleased flag.
     */
    private fun SimpleExoPlayer.isReleased() =
        SimpleExoPlayer::class.java.getDeclaredField("playerReleased").apply { isAccessible = true }.getBoolean(this)

    @Test
    fun playsTheLiveUrlWithDebugOverlayAndBackClosesTheApp() {
        File("stubs/data/media/hls").copyRecursively(File(data, "media/hls"))
        launch()
        waitForScreen("prePageFragment")
        nav.navigate(R.id.exoPlayerFragment)
        waitForScreen("exoPlayerFragment")
        waitFor("the playlist fetch") { fetches() == 1 }
        assertTrue(activity.findViewById<TextView>(R.id.tvDebugView).text.contains("playWhenReady:true"))

        // Stopping releases the player; starting again with the view kept makes a new one.
        val released = player()
        controller.pause().stop()
        assertTrue("player released on stop", released.isReleased())
        // restart() takes the same activity through onRestart and onStart again, so the fragment
        // and its view are kept, not recreated.
        controller.restart().resume()
        waitFor("the playlist fetched again") { fetches() == 2 }
        assertFalse(player().isReleased())

        // Coming back runs the version check, which goes to the pre-page. The player's Back went
        // with its view, so an alert shown then pops on Back.
        waitForScreen("prePageFragment")
        nav.navigate(MainNavGraphDirections.actionGlobalAlertFragment("", "Alert", "A message", null, null))
        waitForScreen("alertFragment")
        activity.onBackPressedDispatcher.onBackPressed()
        waitForScreen("prePageFragment")
        assertFalse(activity.isFinishing)

        nav.navigate(R.id.exoPlayerFragment)
        waitFor("the playlist fetched once more") { fetches() == 3 }
        activity.onBackPressedDispatcher.onBackPressed()
        // On the player, Back finishes the activity instead of popping back to the pre-page.
        assertTrue(activity.isFinishing)
    }
}
