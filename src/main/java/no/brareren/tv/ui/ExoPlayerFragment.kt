/*
 * Plays an HLS stream in the layout's PlayerView, with a debug text overlay, and makes Back close
 * the whole task. onViewCreated builds the player. onStop stops it, releases it and sets
 * playerReleased, so a later onStart builds a fresh player against the same view. The exoPlayer
 * and debugHelper fields are replaced on every build. Because exoPlayer is lateinit, onViewCreated
 * must assign it before onStop reads it.
 */
package no.brareren.tv.ui

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.addCallback
import androidx.fragment.app.Fragment

import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.DebugTextViewHelper
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util

import no.brareren.tv.R

import timber.log.Timber

/**
 * Basic fragment showing ExoPlayer
 */
class ExoPlayerFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = layoutInflater.inflate(R.layout.exo_player_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializePlayer()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The callback is bound to viewLifecycleOwner, so it is dropped when the view is
        // destroyed. addCallback returns a non-null value, so the error is logged only when
        // activity is null.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner) { activity?.finishAffinity() } ?: Timber.e("activity is null")
    }

    private lateinit var exoPlayer: SimpleExoPlayer

    /** Set once onStop has released the player, until initializePlayer creates another. */
    private var playerReleased = false

    private var debugHelper: DebugTextViewHelper? = null

    private fun initializePlayer() {
        playerReleased = false
        val trackSelector = DefaultTrackSelector()
        val loadControl = DefaultLoadControl()
        // The same trackSelector is handed to EventLogger below, so the logs report the choices
        // this selector makes.
        exoPlayer = SimpleExoPlayer.Builder(requireContext()).setTrackSelector(trackSelector).setLoadControl(loadControl).build()
        val userAgent = Util.getUserAgent(requireContext(), requireContext().getString(R.string.app_name))
        val mediaUri = Uri.parse("https://live.example/hls/master.m3u8")
        // If the platform refuses cleartext for this URI, the user sees a toast and the task is
        // finished.
        if (!Util.checkCleartextTrafficPermitted(MediaItem.fromUri(mediaUri))) {
            Toast.makeText(requireContext(), R.string.error_cleartext_not_permitted, Toast.LENGTH_SHORT).show()
            activity?.apply { finishAffinity() }
        }
        val mediaSource = HlsMediaSource.Factory(DefaultDataSourceFactory(requireContext(), userAgent)).createMediaSource(mediaUri)
        // With playWhenReady set next, playback starts as soon as enough data is buffered.
        exoPlayer.prepare(mediaSource)
        exoPlayer.playWhenReady = true
        exoPlayer.addAnalyticsListener(EventLogger(trackSelector))
        exoPlayer.addMetadataOutput { metadata ->
            Timber.v("Metadata: $metadata")
        }
        requireView().findViewById<PlayerView>(R.id.playerView).apply {
            player = exoPlayer
        }
        // The helper started here is stopped in onStop before the player it reads is released.
        debugHelper = DebugTextViewHelper(exoPlayer, requireView().findViewById(R.id.tvDebugView)).apply { start() }
    }

    /**
     * The player is created in onViewCreated, and again in onStart after onStop released it while
     * the view was kept.
     */
    override fun onStart() {
        super.onStart()
        if (playerReleased) initializePlayer()
    }

    override fun onStop() {
        super.onStop()
        // The debug helper is stopped first so it no longer reads the player after release.
        debugHelper?.stop()
        exoPlayer.stop()
        exoPlayer.release()
        // This tells onStart to rebuild the player the next time the fragment becomes visible.
        playerReleased = true
    }


}
