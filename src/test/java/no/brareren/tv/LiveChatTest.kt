/*
 * Opens a chat-enabled live ticket and drives its room through the stub server's relay. Each room
 * event is checked by its effect on the chat panel. New posts are appended and scrolled into view,
 * and deletes remove posts by id. Notifications show and hide, and the empty-chat text appears
 * only after the last post. Leaving the player must leave room:401 and close the socket.
 */
package no.brareren.tv

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import no.brareren.tv.stub.StubServer
import no.brareren.tv.utils.AppAnalytics.Event
import no.brareren.tv.ws.WebSocketHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.phoenixframework.channels.Socket

class LiveChatTest : PlayerAppTest() {
    @Test
    fun chatPanelFollowsTheRoomUntilThePlayerIsLeft() {
        copyMedia("live.m3u8", "seg0.mp3", "seg1.mp3", "seg2.mp3")
        ticket("CHAT1", 401, """"hls": "https://media.example/hls/live.m3u8"""", chat = true)
        // Twenty initial posts with ids 1 to 20.
        val posts = (1..20).joinToString { """{"id": "$it", "name": "Viewer $it", "body": "Post $it"}""" }
        write("chat/401.json", """{"posts": [$posts]}""")
        openTicket("CHAT1")
        waitForEvent(Event.STREAM_PLAY, "CHAT1")
        val list = activity.findViewById<RecyclerView>(R.id.chatListView)
        val empty = activity.findViewById<TextView>(R.id.emptyChat)
        val notice = activity.findViewById<TextView>(R.id.notificationPanel)
        val shown = { texts(list).filter { it.startsWith("Post ") } }
        waitFor("init posts") { list.adapter?.itemCount == 20 && shown().isNotEmpty() }
        assertTrue(StubServer.isJoined("room:401"))
        assertFalse(empty.isShown)

        fun relay(event: String, payload: String, until: () -> Boolean) {
            // Every relayed event must report 1 from the stub, or the test fails before waiting.
            assertEquals(1, StubServer.relay("room:401", event, payload))
            waitFor("$event $payload", 5000, until)
        }
        // A new post is appended and scrolled into view.
        relay("new_post", """{"id": "21", "name": "Kari", "body": "Post 21"}""") { "Post 21" in shown() }
        // Twenty-one items now, so index 20, the new post, is the last visible one.
        assertEquals(20, (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition())
        relay("delete_post", """{"id": "20"}""") { list.adapter?.itemCount == 20 }
        assertFalse("Post 20" in shown())
        // The newline in the body is shown as a space.
        relay("show_notification", """{"body": "Break\nin five minutes"}""") { notice.isShown }
        assertEquals("Break in five minutes", notice.text.toString())
        relay("hide_notification", "{}") { !notice.isShown }
        // An unknown id changes nothing.
        relay("delete_post", """{"id": "99"}""") { WebSocketHelper.instance.getEventsFlow().value.payload?.get("id")?.asText() == "99" }
        idle(300)
        assertEquals(20, list.adapter?.itemCount)
        // The empty-chat text shows only once the last post is gone.
        val ids = (1..19) + 21
        ids.forEachIndexed { i, id ->
            relay("delete_post", """{"id": "$id"}""") { list.adapter?.itemCount == ids.size - 1 - i }
            assertEquals(i == ids.lastIndex, empty.isShown)
        }

        back()
        waitForScreen("prePageFragment")
        waitFor("leave") { !StubServer.isJoined("room:401") }
        // The socket is fetched once, then polled until it reports disconnected.
        val socket = WebSocketHelper.instance.field<Socket>("socket")
        waitFor("socket closed") { !socket.isConnected }
    }
}
