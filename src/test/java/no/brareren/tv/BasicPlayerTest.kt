package no.brareren.tv

import android.widget.TextView
import com.google.android.exoplayer2.SimpleExoPlayer
import java.io.File
import no.brareren.tv.ui.ExoPlayerFragment
import org.junit.Assert.assertTrue
import org.junit.Test

class BasicPlayerTest : AppTest() {
    @Test
    fun playsTheLiveUrlWithDebugOverlayAndBackClosesTheApp() {
        File("stubs/data/media/hls").copyRecursively(File(data, "media/hls"))
        launch()
        waitForScreen("prePageFragment")
        nav.navigate(R.id.exoPlayerFragment)
        waitForScreen("exoPlayerFragment")
        waitFor("the playlist fetch") {
            File(records, "requests.log").readText().contains("GET live.example /hls/master.m3u8")
        }
        assertTrue(activity.findViewById<TextView>(R.id.tvDebugView).text.contains("playWhenReady:true"))

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        val fragment = activity.supportFragmentManager.primaryNavigationFragment!!
            .childFragmentManager.fragments.single() as ExoPlayerFragment
        val player = ExoPlayerFragment::class.java.getDeclaredField("exoPlayer")
            .apply { isAccessible = true }.get(fragment)
        controller.pause().stop()
        assertTrue("player released on stop", SimpleExoPlayer::class.java.getDeclaredField("playerReleased")
            .apply { isAccessible = true }.getBoolean(player))
    }
}
