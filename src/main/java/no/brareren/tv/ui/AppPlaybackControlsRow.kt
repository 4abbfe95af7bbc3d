/*
 * Supplies playback-row actions that toggle between two icons. AppPlayerAction starts active with
 * the active icon, and switchState flips both the state and the icon. ChatAction fixes its id to
 * the chat id and its label to the chat string.
 */
package no.brareren.tv.ui

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.leanback.widget.PlaybackControlsRow
import no.brareren.tv.R

class AppPlaybackControlsRow : PlaybackControlsRow() {

	abstract class AppPlayerAction(
		val context: Context,
		id: Long,
		val activeIcon: Int,
		val inactiveIcon: Int,
		val callback: (AppPlayerAction) -> Unit,
	) : androidx.leanback.widget.Action(id) {
		var active = true

		init {
			icon = ContextCompat.getDrawable(context, activeIcon)
		}

		fun switchState() {
			active = !active
			icon = ContextCompat.getDrawable(context, if (active) activeIcon else inactiveIcon)
		}

	}

	class ChatAction(context: Context, activeIcon: Int, inactiveIcon: Int, callback: (AppPlayerAction) -> Unit) : AppPlayerAction(context, R.id.action_chat.toLong(), activeIcon, inactiveIcon, callback) {
		init {
			val label = context.getString(R.string.chat)
			setLabel1(label)
		}
	}

}
