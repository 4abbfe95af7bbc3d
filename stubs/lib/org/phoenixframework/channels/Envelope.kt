// Stand-in for org.phoenixframework.channels (JavaPhoenixChannels, a Phoenix channels client): a
// small working replacement of the library, written from this app's callers.
package org.phoenixframework.channels

import com.fasterxml.jackson.databind.JsonNode

/** One Phoenix message: {"topic", "event", "payload", "ref"}. */
class Envelope(
    val topic: String?,
    val event: String?,
    val payload: JsonNode?,
    val ref: String?
) {
    constructor() : this(null, null, null, null)

    override fun toString(): String = "Envelope{topic='$topic', event='$event', payload=$payload, ref='$ref'}"
}
