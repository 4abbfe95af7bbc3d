/*
 * Holds one shared Phoenix socket and manages two channels on it: a chat room keyed by the
 * content's entityId and an item events channel keyed by its refNumber. Chat events are pushed
 * into one StateFlow for a consumer to collect. Session start and end events are wrapped in
 * LiveDataEvent and emitted on a separate flow. Callers connect first, then join; each leave
 * method also tries to disconnect, which only closes the socket once neither channel is still
 * open.
 */
package no.brareren.tv.ws

import android.net.Uri

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import no.brareren.tv.models.Content
import no.brareren.tv.utils.LiveDataEvent

import org.phoenixframework.channels.Channel
import org.phoenixframework.channels.ChannelEvent
import org.phoenixframework.channels.Envelope
import org.phoenixframework.channels.Socket

import timber.log.Timber

/**
 * This class provides methods to connect to web socket and join/leave channels.
 */
class WebSocketHelper {

    companion object {
        /**
         * Created lazily on first access, so the whole app shares one socket.
         */
        val instance: WebSocketHelper by lazy { WebSocketHelper() }
    }

    private val socket: Socket
    private var chatChannel: Channel? = null
    private var eventsChannel: Channel? = null

    /**
     * Begins with an empty Envelope, so a new collector first gets that value. As a StateFlow, it
     * keeps only the latest envelope.
     */
    private val _eventsFlow = MutableStateFlow<Envelope>(Envelope())

    private val _sessionEventsFlow = MutableStateFlow<LiveDataEvent<Envelope>>(LiveDataEvent(Envelope()))
    val sessionEventsFlow: StateFlow<LiveDataEvent<Envelope>> = _sessionEventsFlow

    init {
        val uriBuilder: Uri.Builder = Uri.parse("wss://realtime.example/socket/websocket").buildUpon()
        val uri: Uri = uriBuilder.build()
        socket = Socket(uri.toString())
        // Socket errors are only logged; no reconnect is attempted here.
        socket.onError { reason -> Timber.e(reason) }
    }

    fun getEventsFlow(): StateFlow<Envelope> = _eventsFlow

    fun connect() {
        // Does nothing when already connected, so repeated calls are harmless.
        if (!socket.isConnected) {
            socket.connect()
            Timber.v("Web socket connected")
        }
    }

    @Throws(IOException::class)
    fun disconnect() {
        // A channel that was never joined (null) counts as closed through "!= false". The socket
        // is closed only when both channels are null or closed.
        if (chatChannel?.isClosed != false && eventsChannel?.isClosed != false) {
            socket.disconnect()
            Timber.v("Web socket disconnected")
        } else {
            Timber.e("Can't disconnect socket, channels aren't closed")
        }
    }

    fun joinChat(content: Content) {
        val node: JsonNode = ObjectMapper().readTree("""{"platform":"android_tv"}""")
        // Topic is "room:" plus the entityId; for example, entityId 42 gives "room:42". Joining
        // again replaces the stored channel reference.
        chatChannel = socket.chan("room:" + content.entityId, node)
        chatChannel?.join()?.receive("ignore") {
            Timber.v("Ignore")
        }?.receive("ok") { message: Envelope? ->
            Timber.v("JOINED with %s", message.toString())
        }
        // Each chat event name is forwarded unchanged, and the consumer dispatches on
        // envelope.event.
        chatChannel?.on("new_post") { envelope -> handleEnvelope(envelope) }
        chatChannel?.on("init_posts") { envelope -> handleEnvelope(envelope) }
        chatChannel?.on("delete_post") { envelope -> handleEnvelope(envelope) }
        chatChannel?.on("show_notification") { envelope -> handleEnvelope(envelope) }
        chatChannel?.on("hide_notification") { envelope -> handleEnvelope(envelope) }
        chatChannel?.on(ChannelEvent.CLOSE.phxEvent) { envelope -> Timber.v("CLOSED: %s", envelope.toString()) }
        chatChannel?.on(ChannelEvent.ERROR.phxEvent) { envelope -> Timber.v("ERROR: %s", envelope.toString()) }

    }

    private fun handleEnvelope(envelope: Envelope) {
        Timber.v("handleEnvelope: ${envelope.event}")
        // tryEmit on a StateFlow does not suspend; it replaces the current value, so a slow
        // collector sees only the newest envelope.
        _eventsFlow.tryEmit(envelope)
    }

    fun leaveChatChannel() {
        chatChannel?.leave()
        // The socket stays open if the events channel has not been closed.
        disconnect()
    }

    fun joinEventsChannel(content: Content) {
        val mapper = ObjectMapper()
        val rootNode: JsonNode = mapper.readTree("""{"platform":"android_tv", "security_token":"YOUR_SECURITY_TOKEN"}""")
        // Topic is "item:" plus the content's refNumber, joined with the platform and
        // security_token payload.
        eventsChannel = socket.chan("item:" + content.refNumber, rootNode)
        eventsChannel?.join()?.receive("ignore") {
            Timber.v("Ignore")
        }?.receive("ok") { message: Envelope? ->
            Timber.v("JOINED with %s", message.toString())
        }
        eventsChannel?.on("start_session") { envelope ->
            Timber.v("start_session")
            Timber.v("subscriptionCount ${_eventsFlow.subscriptionCount.value}")
            // The channel callback is not a suspend context, so the emit runs in a coroutine.
            GlobalScope.launch {
                _sessionEventsFlow.emit(LiveDataEvent(envelope))
            }
        }

        eventsChannel?.on("end_session") { envelope ->
            Timber.v("end_session")
            Timber.v("subscriptionCount ${_eventsFlow.subscriptionCount.value}")
            GlobalScope.launch {
                _sessionEventsFlow.emit(LiveDataEvent(envelope))
            }
        }
    }

    fun leaveEventsChannel() {
        eventsChannel?.leave()
        // As with leaving chat, disconnect only succeeds once the chat channel is closed too.
        disconnect()
    }
}
