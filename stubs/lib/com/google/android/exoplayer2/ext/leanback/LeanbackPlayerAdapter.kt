// Stand-in for exoplayer's extension-leanback (com.google.android.exoplayer:extension-leanback,
// LeanbackPlayerAdapter): a small working replacement of the library, written from this app's callers
// and from what leanback 1.0.0's PlaybackTransportControlGlue calls on its PlayerAdapter.
package com.google.android.exoplayer2.ext.leanback

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import androidx.leanback.media.PlaybackGlueHost
import androidx.leanback.media.PlayerAdapter
import androidx.leanback.media.SurfaceHolderGlueHost
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.video.VideoSize

/**
 * Drives [player] from a leanback glue and reports the player's state to the glue's callback. While
 * progress updating is enabled, position and buffered position are reported every [updatePeriodMs]
 * ms on the main thread.
 */
class LeanbackPlayerAdapter(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val player: Player,
    private val updatePeriodMs: Int
) : PlayerAdapter() {

    private val handler = Handler(Looper.getMainLooper())
    private val playerListener = PlayerListener()
    private val surfaceHolderCallback = SurfaceHolderCallback()
    private var surfaceHolderGlueHost: SurfaceHolderGlueHost? = null
    private var surface: Surface? = null

    // Prepared once the player has been ready, until it goes back to idle.
    private var prepared = false
    private var lastPlaying = false

    private val updateProgressRunnable = object : Runnable {
        override fun run() {
            callback?.onCurrentPositionChanged(this@LeanbackPlayerAdapter)
            callback?.onBufferedPositionChanged(this@LeanbackPlayerAdapter)
            handler.postDelayed(this, updatePeriodMs.toLong())
        }
    }

    override fun onAttachedToHost(host: PlaybackGlueHost) {
        if (host is SurfaceHolderGlueHost) {
            surfaceHolderGlueHost = host
            host.setSurfaceHolderCallback(surfaceHolderCallback)
        }
        player.addListener(playerListener)
        notifyStateChanged()
        callback?.onDurationChanged(this)
        callback?.onCurrentPositionChanged(this)
        callback?.onBufferedPositionChanged(this)
    }

    override fun onDetachedFromHost() {
        player.removeListener(playerListener)
        surfaceHolderGlueHost?.setSurfaceHolderCallback(null)
        surfaceHolderGlueHost = null
        setVideoSurface(null)
        setProgressUpdatingEnabled(false)
    }

    override fun play() {
        if (player.playbackState == Player.STATE_ENDED) {
            player.seekToDefaultPosition()
        }
        player.play()
    }

    override fun pause() {
        player.pause()
    }

    override fun seekTo(positionMs: Long) {
        player.seekTo(positionMs)
    }

    override fun setProgressUpdatingEnabled(enabled: Boolean) {
        handler.removeCallbacks(updateProgressRunnable)
        if (enabled) {
            handler.post(updateProgressRunnable)
        }
    }

    // Playing while the player wants to play, buffering included, so the glue's play/pause button
    // doesn't flicker during buffering.
    override fun isPlaying(): Boolean {
        val state = player.playbackState
        return state != Player.STATE_IDLE && state != Player.STATE_ENDED && player.playWhenReady
    }

    /**
     * Prepared here means the player has reached STATE_READY and has not gone back to idle,
     * whatever the surface. ExoPlayer's LeanbackPlayerAdapter reports prepared whenever the player
     * is not idle and, on a SurfaceHolderGlueHost, also holds a surface, and it tells the glue
     * again when the surface comes or goes.
     */
    override fun isPrepared(): Boolean = prepared

    override fun getDuration(): Long {
        val duration = player.duration
        return if (duration == C.TIME_UNSET) -1 else duration
    }

    override fun getCurrentPosition(): Long = player.currentPosition

    override fun getBufferedPosition(): Long = player.bufferedPosition

    private fun setVideoSurface(newSurface: Surface?) {
        val old = surface
        surface = newSurface
        if (newSurface != null) {
            player.setVideoSurface(newSurface)
        } else if (old != null) {
            player.clearVideoSurface(old)
        }
    }

    private fun notifyStateChanged() {
        val state = player.playbackState
        val nowPrepared = when (state) {
            Player.STATE_IDLE -> false
            Player.STATE_READY -> true
            else -> prepared
        }
        val cb = callback ?: return
        if (nowPrepared != prepared) {
            prepared = nowPrepared
            cb.onPreparedStateChanged(this)
        }
        val playing = isPlaying()
        if (playing != lastPlaying) {
            lastPlaying = playing
            cb.onPlayStateChanged(this)
        }
    }

    private inner class PlayerListener : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            notifyStateChanged()
            callback?.onBufferingStateChanged(this@LeanbackPlayerAdapter, state == Player.STATE_BUFFERING)
            if (state == Player.STATE_ENDED) {
                callback?.onPlayCompleted(this@LeanbackPlayerAdapter)
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            notifyStateChanged()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            notifyStateChanged()
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            callback?.onError(this@LeanbackPlayerAdapter, error.type, error.message ?: error.toString())
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            callback?.onDurationChanged(this@LeanbackPlayerAdapter)
            callback?.onCurrentPositionChanged(this@LeanbackPlayerAdapter)
            callback?.onBufferedPositionChanged(this@LeanbackPlayerAdapter)
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            callback?.onCurrentPositionChanged(this@LeanbackPlayerAdapter)
            callback?.onBufferedPositionChanged(this@LeanbackPlayerAdapter)
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // Non-square pixels widen (or narrow) the picture.
            val width = (videoSize.width * videoSize.pixelWidthHeightRatio).toInt()
            callback?.onVideoSizeChanged(this@LeanbackPlayerAdapter, width, videoSize.height)
        }
    }

    private inner class SurfaceHolderCallback : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            setVideoSurface(holder.surface)
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            setVideoSurface(null)
        }
    }
}
