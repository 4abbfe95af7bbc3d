// Stand-in for org.phoenixframework.channels (JavaPhoenixChannels, a Phoenix channels client): a
// small working replacement of the library, written from this app's callers.
package org.phoenixframework.channels

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * A Phoenix socket over an OkHttp WebSocket at [endpointUri]. Messages sent before the WebSocket is
 * open are held and sent once it opens. Incoming messages and errors are handed over on OkHttp's
 * thread.
 */
class Socket(private val endpointUri: String) {

    private val mapper = ObjectMapper()

    // Built on first connect, so the trust store in place at that time is used.
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
    }

    private val lock = Any()
    private var webSocket: WebSocket? = null
    private var heartbeat: ScheduledExecutorService? = null
    private val sendBuffer = mutableListOf<String>()
    private val channels = CopyOnWriteArrayList<Channel>()
    private val errorCallbacks = CopyOnWriteArrayList<(String) -> Unit>()
    private val refCounter = AtomicLong(0)

    @Volatile
    var isConnected: Boolean = false
        private set

    /** Calls [callback] with the reason when the WebSocket fails. */
    fun onError(callback: (String) -> Unit): Socket {
        errorCallbacks.add(callback)
        return this
    }

    /** Opens the WebSocket, unless one is already open or opening. */
    fun connect() {
        synchronized(lock) {
            if (webSocket != null) return
            val request = Request.Builder().url(endpointUri).build()
            webSocket = httpClient.newWebSocket(request, Listener())
        }
    }

    fun disconnect() {
        val closing = synchronized(lock) {
            val current = webSocket
            webSocket = null
            isConnected = false
            sendBuffer.clear()
            stopHeartbeat()
            current
        }
        closing?.close(1000, null)
    }

    /** Makes a channel on [topic]; [payload] is sent with its phx_join. */
    fun chan(topic: String, payload: JsonNode): Channel {
        val channel = Channel(topic, payload, this)
        channels.add(channel)
        return channel
    }

    internal fun makeRef(): String = refCounter.incrementAndGet().toString()

    internal fun emptyPayload(): ObjectNode = mapper.createObjectNode()

    internal fun push(envelope: Envelope) {
        val node = mapper.createObjectNode()
        node.put("topic", envelope.topic)
        node.put("event", envelope.event)
        node.set<JsonNode>("payload", envelope.payload ?: emptyPayload())
        node.put("ref", envelope.ref)
        val text = mapper.writeValueAsString(node)
        synchronized(lock) {
            val socket = webSocket
            if (isConnected && socket != null) {
                socket.send(text)
            } else {
                sendBuffer.add(text)
            }
        }
    }

    private fun startHeartbeat() {
        val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "phoenix-heartbeat").apply { isDaemon = true }
        }
        executor.scheduleAtFixedRate({
            if (isConnected) push(Envelope("phoenix", "heartbeat", emptyPayload(), makeRef()))
        }, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS)
        heartbeat = executor
    }

    private fun stopHeartbeat() {
        heartbeat?.shutdownNow()
        heartbeat = null
    }

    internal fun remove(channel: Channel) {
        channels.remove(channel)
    }

    private fun dispatch(text: String) {
        val node = try {
            mapper.readTree(text)
        } catch (e: IOException) {
            return
        }
        val envelope = Envelope(
            node.get("topic")?.takeUnless { it.isNull }?.asText(),
            node.get("event")?.takeUnless { it.isNull }?.asText(),
            node.get("payload"),
            node.get("ref")?.takeUnless { it.isNull }?.asText()
        )
        channels.filter { it.topic == envelope.topic && !it.isClosed }.forEach { it.trigger(envelope) }
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                if (webSocket !== this@Socket.webSocket) return
                isConnected = true
                sendBuffer.forEach { webSocket.send(it) }
                sendBuffer.clear()
                startHeartbeat()
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (webSocket !== this@Socket.webSocket) return
            dispatch(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(lock) {
                if (webSocket !== this@Socket.webSocket) return
                this@Socket.webSocket = null
                isConnected = false
                stopHeartbeat()
            }
        }

        /**
         * After a failure the socket stays down until connect is called again; JavaPhoenixChannels
         * by default schedules a reconnect after a failure.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(lock) {
                if (webSocket !== this@Socket.webSocket) return
                this@Socket.webSocket = null
                isConnected = false
                stopHeartbeat()
            }
            val reason = t.message ?: t.toString()
            errorCallbacks.forEach { it(reason) }
            channels.filter { !it.isClosed }.forEach {
                it.trigger(Envelope(it.topic, ChannelEvent.ERROR.phxEvent, emptyPayload(), null))
            }
        }
    }

    companion object {
        /**
         * Heartbeats go out every 30 seconds here, while JavaPhoenixChannels' Socket(String) sends
         * one every 7 seconds.
         */
        private const val HEARTBEAT_INTERVAL_MS = 30_000L
    }
}
