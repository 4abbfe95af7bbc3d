// Stand-in for org.phoenixframework.channels (JavaPhoenixChannels, a Phoenix channels client): a
// small working replacement of the library, written from this app's callers.
package org.phoenixframework.channels

/** Phoenix's own channel events, by their name on the wire. */
enum class ChannelEvent(val phxEvent: String) {
    CLOSE("phx_close"),
    ERROR("phx_error"),
    JOIN("phx_join"),
    REPLY("phx_reply"),
    LEAVE("phx_leave");
}
