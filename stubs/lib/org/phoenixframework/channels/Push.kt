// Stand-in for org.phoenixframework.channels (JavaPhoenixChannels, a Phoenix channels client): a
// small working replacement of the library, written from this app's callers.
package org.phoenixframework.channels

import com.fasterxml.jackson.databind.JsonNode

/**
 * A message sent on a channel. Its reply (a phx_reply with the same ref) goes to the callbacks
 * registered for the reply's payload.status.
 */
class Push internal constructor(
    private val channel: Channel,
    private val event: String,
    private val payload: JsonNode
) {
    internal val ref: String = channel.socket.makeRef()

    private val hooks = mutableListOf<Pair<String, (Envelope?) -> Unit>>()
    private var reply: Envelope? = null

    fun receive(status: String, callback: (Envelope?) -> Unit): Push {
        // A reply that came before this callback was registered is handed over at once.
        val received = synchronized(this) {
            hooks.add(status to callback)
            reply
        }
        if (received != null && statusOf(received) == status) {
            callback(received)
        }
        return this
    }

    internal fun send() {
        channel.socket.push(Envelope(channel.topic, event, payload, ref))
    }

    internal fun matchReply(envelope: Envelope) {
        val status = statusOf(envelope)
        val matching = synchronized(this) {
            reply = envelope
            hooks.filter { it.first == status }.map { it.second }
        }
        matching.forEach { it(envelope) }
    }

    private fun statusOf(envelope: Envelope): String? = envelope.payload?.get("status")?.asText()
}
