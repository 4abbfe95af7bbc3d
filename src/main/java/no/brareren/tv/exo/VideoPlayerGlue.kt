/*
 * Extends the Leanback transport-control glue over an ExoPlayer LeanbackPlayerAdapter: it adds
 * rewind and fast-forward to the primary row, places the caller's actions at the front of the
 * secondary row, and can add a captions toggle later. onActionClicked sends clicks on these
 * actions to dispatchAction and passes every other action to the superclass. Seeks move 10
 * seconds, clamped to the media's range, and the captions toggle switches tracks through the
 * optional track selector.
 */
package no.brareren.tv.exo

import android.content.Context
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow
import com.google.android.exoplayer2.ext.leanback.LeanbackPlayerAdapter
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import java.util.concurrent.TimeUnit
import no.brareren.tv.ui.AppPlaybackControlsRow
import no.brareren.tv.utils.switchCaptions
import timber.log.Timber

class VideoPlayerGlue(
    context: Context,
    val trackSelector: DefaultTrackSelector?,
    playerAdapter: LeanbackPlayerAdapter,
    private val secondaryActions: List<Action>
) : PlaybackTransportControlGlue<LeanbackPlayerAdapter>(context, playerAdapter) {
  /**
   * These exact instances are added to the adapters and later compared in shouldDispatchAction, so
   * reassigning a field would stop its clicks from being handled here.
   */
  private var fastForwardAction: PlaybackControlsRow.FastForwardAction = PlaybackControlsRow.FastForwardAction(context)
  private var rewindAction: PlaybackControlsRow.RewindAction = PlaybackControlsRow.RewindAction(context)
  private var closedCaptionsAction: PlaybackControlsRow.ClosedCaptioningAction = PlaybackControlsRow.ClosedCaptioningAction(context)

  override fun onCreatePrimaryActions(primaryActionsAdapter: ArrayObjectAdapter) {
    super.onCreatePrimaryActions(primaryActionsAdapter)

    primaryActionsAdapter.add(rewindAction)
    primaryActionsAdapter.add(fastForwardAction)
  }

  override fun onCreateSecondaryActions(secondaryActionsAdapter: ArrayObjectAdapter) {
    super.onCreateSecondaryActions(secondaryActionsAdapter)
    // Inserting at index 0 puts the supplied actions ahead of any that super added, so each one's
    // position in secondaryActions matches its adapter index.
    secondaryActionsAdapter.addAll(0, secondaryActions)
  }

  override fun onActionClicked(action: Action) {
    if (shouldDispatchAction(action)) {
      dispatchAction(action)
      return
    }

    super.onActionClicked(action)
  }

  private fun shouldDispatchAction(action: Action): Boolean {
    Timber.w("action $action ${playerAdapter.isPlaying} ${playerAdapter.isPrepared}")
    // Play/pause is not listed here, so it always goes to the superclass.
    return secondaryActions.contains(action) || action == fastForwardAction || action == rewindAction || action == closedCaptionsAction
  }

  // Should dispatch actions that the super class does not supply callbacks for.
  private fun dispatchAction(action: Action) {
    if (action is PlaybackControlsRow.PlayPauseAction) {
      continuePlay(action)
    } else if (action is PlaybackControlsRow.RewindAction) {
      rewind()
    } else if (action is PlaybackControlsRow.FastForwardAction) {
      fastForward()
    } else if (action is PlaybackControlsRow.ClosedCaptioningAction) {
      switchCaptions(action)
    }

    // This is checked after the type chain, so an AppPlayerAction runs its own callback and then
    // only its own slot is redrawn, found through its index in secondaryActions.
    if (action is AppPlaybackControlsRow.AppPlayerAction) {
      action.callback(action)
      this.controlsRow.secondaryActionsAdapter?.notifyItemRangeChanged(secondaryActions.indexOf(action), 1)
    }
  }

  private fun switchCaptions(action: PlaybackControlsRow.ClosedCaptioningAction) {
    // The value passed is whether the index was 1 before the flip; for example, index 0 passes
    // false and then becomes 1. If trackSelector is null the index still flips.
    trackSelector?.let { switchCaptions(it, action.index == 1) }

    action.index = if (action.index == 1) 0 else 1

    val adapter = this.controlsRow.primaryActionsAdapter as? ArrayObjectAdapter
    adapter?.notifyItemRangeChanged(adapter.indexOf(action), 1)
  }

  // Play/pause is only logged here.
  private fun continuePlay(action: Action) {
    Timber.v(action.toString())
  }

  /**
   * Redraws the action's slot only when the adapter exists and holds the action (index 0 or more).
   */
  private fun notifyActionChanged(action: PlaybackControlsRow.MultiAction, adapter: ArrayObjectAdapter?) {
    if (adapter != null) {
      val index = adapter.indexOf(action)
      if (index >= 0) {
        adapter.notifyArrayItemRangeChanged(index, 1)
      }
    }
  }
  // When the user presses REWIND, we delegate to the underlying player to rewind by 10 seconds.
  fun rewind() {
    var newPosition = currentPosition - TEN_SECONDS
    // For example, at 4000 ms, 4000 − 10000 = −6000, which clamps to 0.
    newPosition = if (newPosition < 0) 0 else newPosition
    playerAdapter?.seekTo(newPosition)
  }

  // When the user presses FastForward, we delegate to the underlying player to forward by 10 seconds.
  fun fastForward() {
    // Runs only when duration is known (above −1); at 55000 of 60000 ms, 65000 clamps to 60000.
    if (playerAdapter != null && duration > -1) {
      var newPosition = currentPosition + TEN_SECONDS
      newPosition = if (newPosition > duration) duration else newPosition
      playerAdapter?.seekTo(newPosition)
    }
  }

  fun showCaptionButton() {
    val adapter = this.controlsRow.primaryActionsAdapter as? ArrayObjectAdapter
    // The index check keeps repeated calls from adding the captions button twice.
    if (adapter != null && adapter.indexOf(closedCaptionsAction) == -1) {
      adapter.add(closedCaptionsAction)
      adapter.notifyItemRangeChanged(adapter.indexOf(closedCaptionsAction), 1)
    }
  }

  companion object {
    /**
     * Works out to 10000 ms, the step for both rewind and fast-forward.
     */
    private val TEN_SECONDS = TimeUnit.SECONDS.toMillis(10)
  }
}
