// Stand-in for org.phoenixframework.channels (JavaPhoenixChannels, a Phoenix channels client): a
// small working replacement of the library, written from this app's callers.
package org.phoenixframework.channels

import com.fasterxml.jackson.databind.JsonNode
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A channel on [topic]. It is closed until join() and again after leave(); it is not rejoined after
 * the socket drops.
 */
class Channel internal constructor(
    val topic: String,
    private val payload: JsonNode,
    internal val socket: Socket
) {
    private enum class State { CLOSED, JOINING, JOINED, ERRORED }

    @Volatile
    private var state = State.CLOSED
    private val bindings = CopyOnWriteArrayList<Pair<String, (Envelope) -> Unit>>()
    private val pushes = CopyOnWriteArrayList<Push>()

    val isClosed: Boolean
        get() = state == State.CLOSED

    /** Sends phx_join with the channel's payload. */
    fun join(): Push {
        state = State.JOINING
        val push = Push(this, ChannelEvent.JOIN.phxEvent, payload)
        pushes.add(push)
        push.receive("ok") { if (state == State.JOINING) state = State.JOINED }
        push.send()
        return push
    }

    /** Sends phx_leave; the channel is closed from then on. */
    fun leave() {
        state = State.CLOSED
        pushes.clear()
        socket.remove(this)
        Push(this, ChannelEvent.LEAVE.phxEvent, socket.emptyPayload()).send()
    }

    /** Calls [callback] for every message of [event] on this channel, on OkHttp's thread. */
    fun on(event: String, callback: (Envelope) -> Unit): Channel {
        bindings.add(event to callback)
        return this
    }

    internal fun trigger(envelope: Envelope) {
        when (envelope.event) {
            ChannelEvent.REPLY.phxEvent -> pushes.find { it.ref == envelope.ref }?.matchReply(envelope)
            ChannelEvent.ERROR.phxEvent -> if (state != State.CLOSED) state = State.ERRORED
            ChannelEvent.CLOSE.phxEvent -> state = State.CLOSED
        }
        bindings.filter { it.first == envelope.event }.forEach { it.second(envelope) }
    }
}
