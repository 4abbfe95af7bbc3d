/*
 * Shows a chat panel and a notification banner and keeps them in step with events from a realtime
 * channel. The constructor inflates the panel into the root view, attaches an adapter to its list,
 * and hides the list when the media has chat turned off. handleWebSocketEvent can be called from
 * any thread. It posts each envelope to the main looper, so the local post list and all view
 * changes are only touched on the main thread. Post events add, remove or bulk-load entries in
 * that list, pass the same list to the adapter and scroll to the newest entry. Notification events
 * show or hide the text banner.
 */
package no.brareren.tv.ws

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fasterxml.jackson.databind.node.ArrayNode

import no.brareren.tv.R
import no.brareren.tv.models.MediaInfo
import no.brareren.tv.models.Post
import no.brareren.tv.ui.ChatMessageAdapter
import no.brareren.tv.utils.gone
import no.brareren.tv.utils.goneIf
import no.brareren.tv.utils.show

import org.phoenixframework.channels.Envelope

import timber.log.Timber

class ChatManager(private val rootView: ViewGroup,
                  context: Context,
                  mediaInfo: MediaInfo) {

    /**
     * Bound to the main looper so that list changes and view updates from handleWebSocketEvent run
     * on the UI thread, whatever thread delivered the envelope.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Posts in arrival order, oldest first; a post's index here is also its adapter position,
     * which is why the insert and remove notifications use list indices.
     */
    private val chatMessages = mutableListOf<Post>()
    private val chatAdapter: ChatMessageAdapter

    init {
        chatAdapter = ChatMessageAdapter()
        // Inflated without a parent and then added to rootView, so the later rootView.findViewById
        // lookups reach the panel's list, empty-chat text and notification view.
        val panel: View = LayoutInflater.from(rootView.context).inflate(R.layout.chat_panel, null)
        rootView.addView(panel)
        panel.findViewById<RecyclerView>(R.id.chatListView).layoutManager = LinearLayoutManager(context)
        panel.findViewById<RecyclerView>(R.id.chatListView).adapter = chatAdapter

        // With chat off, both the list and the empty placeholder are gone; any later post event
        // calls showChat and makes them visible again.
        if (!mediaInfo.chat ) {
            hideChat()
        }
    }

    /**
     * Dispatches on the envelope's event name and ignores names that match no branch. For the
     * three post events, a null payload leaves the list untouched, but showChat still runs.
     */
    fun handleWebSocketEvent(envelope: Envelope) {
        uiHandler.post {
            when (envelope.event) {
                "new_post" -> {
                    Timber.v("new_post")
                    envelope.payload?.run {
                        // Fields missing from the payload become null through the safe asText
                        // calls.
                        chatMessages.add(
                            Post(
                                get("id")?.asText(),
                                get("name")?.asText(),
                                get("body")?.asText()
                            )
                        )
                        chatAdapter.submitList(chatMessages)
                        // The new post is always last. With three posts already shown, it lands at
                        // index 3, and the list scrolls there.
                        val index = chatMessages.size - 1
                        chatAdapter.notifyItemInserted(index)
                        rootView.findViewById<RecyclerView>(R.id.chatListView)?.scrollToPosition(index)
                    }
                    showChat()
                }

                "show_notification" -> {
                    Timber.v("show_notification")
                    envelope.payload?.run {
                        rootView.findViewById<TextView>(R.id.notificationPanel)?.show()
                        rootView.findViewById<TextView>(R.id.notificationPanel)?.text = get("body")?.asText()?.replace('\n',' ')
                    }
                }

                "delete_post" -> {
                    Timber.v("delete_post")
                    envelope.payload?.run {
                        // -1 marks "not found". If no post has this id, the bounds check below
                        // skips the removal. Only the first post with a matching id is removed.
                        var index = -1
                        val id = get("id")?.asText()
                        for ((i,post) in chatMessages.withIndex()) {
                            if (post.id == id) {
                                index = i
                                break
                            }
                        }
                        if (index < chatMessages.size && index >= 0) {
                            chatMessages.removeAt(index)
                            chatAdapter.submitList(chatMessages)
                            chatAdapter.notifyItemRemoved(index)
                            rootView.findViewById<RecyclerView>(R.id.chatListView)?.scrollToPosition(chatMessages.size - 1)
                        }
                    }
                    showChat()
                }

                "init_posts" -> {
                    Timber.v("init_posts")
                    envelope.payload?.run {
                        val posts = get("posts")
                        // Only an array payload is loaded; anything else leaves the list as it is.
                        // The posts are appended after any posts already held, and a full refresh
                        // is signalled because many rows may change at once.
                        if (posts is ArrayNode) {
                            for (node in posts) {
                                chatMessages.add(Post(
                                    node.get("id")?.asText(),
                                    node.get("name")?.asText(),
                                    node.get("body")?.asText()
                                ))
                            }
                            chatAdapter.submitList(chatMessages)
                            chatAdapter.notifyDataSetChanged()
                            rootView.findViewById<RecyclerView>(R.id.chatListView)?.scrollToPosition(chatMessages.size - 1)
                        }
                    }
                    showChat()
                }

                "hide_notification" -> {
                    Timber.v("hide_notification")
                    // This event needs no payload; the banner is just removed from the layout.
                    rootView.findViewById<TextView>(R.id.notificationPanel)?.gone()
                }

            }
        }
    }

    private fun hideChat() {
        rootView.findViewById<RecyclerView>(R.id.chatListView).gone()
        rootView.findViewById<TextView>(R.id.emptyChat).gone()
    }

    private fun showChat() {
        rootView.findViewById<RecyclerView>(R.id.chatListView).show()
        // The "empty chat" text is visible only while there are no posts.
        rootView.findViewById<TextView>(R.id.emptyChat).goneIf(chatMessages.isNotEmpty())
    }
}
