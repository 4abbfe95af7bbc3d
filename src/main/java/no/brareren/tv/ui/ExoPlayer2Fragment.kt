/*
 * Ties the player screen to three lifecycles. onViewCreated sets up the chat panel, its toggle
 * action and the websocket event stream. onStart builds a player and its glue, and onStop tears
 * both down. onDestroyView leaves the chat channel and drops references to the views. chatAction
 * has to exist before initializePlayer, because the glue receives it as its extra action; the view
 * is created before the fragment starts, so this holds. playerListener turns player state changes
 * into analytics entries, and writePlayerEvent picks the VOD or stream event for the current item.
 */
package no.brareren.tv.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.leanback.app.VideoSupportFragmentGlueHost
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.navArgs

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.leanback.LeanbackPlayerAdapter
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.launch

import no.brareren.tv.R
import no.brareren.tv.exo.VideoPlayerGlue
import no.brareren.tv.models.Branding
import no.brareren.tv.models.SessionMonitor
import no.brareren.tv.utils.AlertFragmentExt
import no.brareren.tv.utils.AppAnalytics
import no.brareren.tv.utils.CustomPolicy
import no.brareren.tv.ws.ChatManager
import no.brareren.tv.ws.WebSocketHelper

import timber.log.Timber

/**
 * Formats dates as weekday, day, month name, year, 24-hour time and full zone name, using the
 * device locale.
 */
val formatter = SimpleDateFormat("EEEE, dd MMMM yyyy, HH:mm zzzz", Locale.getDefault())

/**
 * Plays the item's HLS stream, or else its DASH stream, under leanback transport controls, with
 * the live chat panel beside it. The player exists from onStart to onStop.
 */
class ExoPlayer2Fragment : AppVideoSupportFragment(), AlertScreen {

    // Read from the fragment's arguments on first use; fromBundle throws if mediaInfo is missing
    // or null.
    private val args: ExoPlayer2FragmentArgs by navArgs()

    private lateinit var alertExt: AlertFragmentExt

    // Both are null whenever the screen is stopped, and onStart uses a null player to decide
    // whether to build one.
    private var player: SimpleExoPlayer? = null
    private var glue: VideoPlayerGlue? = null

    private var chatAction: AppPlaybackControlsRow.ChatAction? = null
    private var chatPanel: View? = null
    // True only between joinChat and onDestroyView, so the channel is left only when it was
    // joined.
    private var chatJoined = false

    private val playerListener = object : Player.Listener {
        // A stop while the player is READY is treated as a pause. Stops caused by buffering,
        // ending or going idle write no pause here; ending and idle are logged in
        // onPlaybackStateChanged instead.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                writePlayerEvent(AppAnalytics.Event.VOD_PLAY, AppAnalytics.Event.STREAM_PLAY)
            } else if (player?.playbackState == Player.STATE_READY) {
                writePlayerEvent(AppAnalytics.Event.VOD_PAUSE, AppAnalytics.Event.STREAM_PAUSE)
            }
        }

        // BUFFERING and READY write no entry.
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_ENDED -> writePlayerEvent(AppAnalytics.Event.VOD_STOP, AppAnalytics.Event.STREAM_STOP)
                Player.STATE_IDLE -> writePlayerEvent(AppAnalytics.Event.VOD_IDLE, AppAnalytics.Event.STREAM_IDLE)
            }
        }

        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            // The captions button is added once any track group carries a text format.
            for (i in 0 until trackGroups.length) {
                val group = trackGroups.get(i)
                for (j in 0 until group.length) {
                    // Returns on the first text track, so a single change shows the button at most
                    // once. Nothing here hides it again.
                    if (MimeTypes.isText(group.getFormat(j).sampleMimeType)) {
                        glue?.showCaptionButton()
                        return
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // lateinit, so any showAlert call made before onCreate would throw.
        alertExt = AlertFragmentExt(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Subscribed per view and unsubscribed in onDestroyView, as in AppBaseFragment.
        SessionMonitor.instance.subscribeFragment(this)

        val mediaInfo = args.mediaInfo
        val rootView = view as ViewGroup
        // With chat off, ChatManager hides the list, and the panel starts hidden.
        val chatManager = ChatManager(rootView, requireContext(), mediaInfo)
        // ChatManager adds its panel as the root's last child.
        chatPanel = rootView.getChildAt(rootView.childCount - 1)

        chatAction = AppPlaybackControlsRow.ChatAction(
            requireContext(),
            R.drawable.lb_ic_thumb_up,
            R.drawable.lb_ic_thumb_up_outline
        ) { action ->
            // action.active is true while the chat panel is shown.
            if (action.active) {
                chatPanel?.visibility = View.GONE
                AppAnalytics.writeEntry(mediaInfo.content.refNumber, AppAnalytics.Event.HIDE_CHAT)
            } else {
                chatPanel?.visibility = View.VISIBLE
                AppAnalytics.writeEntry(mediaInfo.content.refNumber, AppAnalytics.Event.SHOW_CHAT)
            }
            // Flipping the action after changing the panel keeps active in step with the panel's
            // visibility.
            action.switchState()
        }
        // With chat off, the panel is hidden and the action is flipped to inactive to match, so
        // the first press shows the panel.
        if (!mediaInfo.chat) {
            chatPanel?.visibility = View.GONE
            chatAction?.switchState()
        }

        if (mediaInfo.chat) {
            val webSocketHelper = WebSocketHelper.instance
            // The flow replays its latest value to a new collector: an event left from an earlier
            // chat is skipped.
            val staleEvent = webSocketHelper.getEventsFlow().value
            // connect comes before joinChat.
            webSocketHelper.connect()
            webSocketHelper.joinChat(mediaInfo.content)
            chatJoined = true
            // Collection runs in the view's lifecycle scope, so it ends when the view is
            // destroyed.
            viewLifecycleOwner.lifecycleScope.launch {
                webSocketHelper.getEventsFlow().collect {
                    // The check compares identity, so a new event equal to the stale one still
                    // passes. Events whose event field is null are dropped.
                    if (it !== staleEvent && it.event != null) {
                        chatManager.handleWebSocketEvent(it)
                    }
                }
            }
        }
    }

    override fun onStart() {
        // The glue is attached before the superclass starts the host, so it gets the start callback.
        if (player == null && view != null) {
            initializePlayer()
        }
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        // Releasing on every stop means returning to the screen builds a new player through
        // onStart.
        releasePlayer()
    }

    override fun onDestroyView() {
        SessionMonitor.instance.unsubscribeFragment(this)
        if (chatJoined) {
            chatJoined = false
            // An IOException is logged and swallowed, so the rest of the view teardown still runs.
            try {
                WebSocketHelper.instance.leaveChatChannel()
            } catch (e: IOException) {
                Timber.e(e, "Can't leave chat channel")
            }
        }
        // Cleared because both belong to the view being destroyed.
        chatPanel = null
        chatAction = null
        super.onDestroyView()
    }

    private fun initializePlayer() {
        val mediaInfo = args.mediaInfo
        val context = requireContext()

        val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, getString(R.string.app_name)))
        // HLS wins when both URLs are set. When neither is set, the method logs, shows an alert
        // and returns with player still null, so the next onStart tries again and alerts again.
        val mediaSource: MediaSource = when {
            mediaInfo.hls != null -> HlsMediaSource.Factory(dataSourceFactory)
                .setLoadErrorHandlingPolicy(CustomPolicy())
                .createMediaSource(MediaItem.fromUri(mediaInfo.hls))
            mediaInfo.dash != null -> DashMediaSource.Factory(dataSourceFactory)
                .setLoadErrorHandlingPolicy(CustomPolicy())
                .createMediaSource(MediaItem.fromUri(mediaInfo.dash))
            else -> {
                Timber.e("No hls or dash url for ${mediaInfo.content.refNumber}")
                showAlert(mediaInfo.content.branding)
                return
            }
        }

        // The same selector goes to the glue as well as the player.
        val trackSelector = DefaultTrackSelector(context)
        val newPlayer = SimpleExoPlayer.Builder(context)
            .setTrackSelector(trackSelector)
            .build()
        // The listener is attached before prepare, so the first state changes are already logged.
        newPlayer.addListener(playerListener)
        player = newPlayer

        val newGlue = VideoPlayerGlue(
            context,
            trackSelector,
            LeanbackPlayerAdapter(context, newPlayer, 16),
            listOfNotNull(chatAction)
        )
        // Setting the host attaches the glue to this fragment's video surface and controls.
        newGlue.host = VideoSupportFragmentGlueHost(this)
        newGlue.title = mediaInfo.title
        newGlue.subtitle = mediaInfo.description
        glue = newGlue

        newPlayer.setMediaSource(mediaSource)
        newPlayer.prepare()
        newPlayer.playWhenReady = true
        // playWhenReady starts the player once it is prepared; playWhenPrepared asks the glue to
        // start playback once it is prepared too.
        newGlue.playWhenPrepared()
    }

    private fun releasePlayer() {
        // Detached before the release, so the adapter lets go of a live player; a new glue then
        // takes the host when the screen starts again.
        glue?.host = null
        glue = null
        player?.let {
            // An ended item has already written its stop event.
            if (it.playbackState != Player.STATE_ENDED) {
                // Stopping mid-play, paused or idle therefore logs a stop event.
                writePlayerEvent(AppAnalytics.Event.VOD_STOP, AppAnalytics.Event.STREAM_STOP)
            }
            it.removeListener(playerListener)
            it.release()
        }
        player = null
    }

    private fun writePlayerEvent(vodEvent: AppAnalytics.Event, streamEvent: AppAnalytics.Event) {
        val mediaInfo = args.mediaInfo
        // isVOD picks the event, for example VOD_PAUSE for an on-demand item and STREAM_PAUSE for
        // a live one.
        val event = if (mediaInfo.isVOD()) vodEvent else streamEvent
        AppAnalytics.writeEntry(mediaInfo.content.refNumber, event)
    }

    // Every AlertScreen overload is passed to alertExt as given.
    override fun showAlert(branding: Branding?) {
        alertExt.showAlert(branding)
    }

    override fun showAlert(
        errorMessage: String?,
        branding: Branding?
    ) {
        alertExt.showAlert(errorMessage, branding)
    }

    override fun showAlert(
        errorMessage: String?,
        navOptions: NavOptions?,
        branding: Branding?
    ) {
        alertExt.showAlert(errorMessage, navOptions, branding)
    }
}
