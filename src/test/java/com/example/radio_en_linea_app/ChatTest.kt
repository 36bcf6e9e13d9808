/*
 * Drives the chat page of MainActivity under Robolectric while real socket.io clients, one per
 * User, talk to the chat server at api_url and socket_port in the room from the app's resources.
 * Each test creates its other users and their messages first. openChat then builds the player
 * service and the main screen and turns the pager to the chat. Host.waitFor polls until the list
 * shows the expected rows. Rows are read by binding the adapter directly (row, texts) or from the
 * laid-out RecyclerView (onScreen). close shuts every socket and destroys the activity after each
 * test.
 */
package com.example.radio_en_linea_app

import android.content.DialogInterface
import android.os.Looper
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.radio_en_linea_app.Controller.Chat.ChatFragment
import com.example.radio_en_linea_app.Controller.Main.MainActivity
import io.socket.client.IO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** Jobs 10 to 15, against the chat stand-in of stubs/, which must be running, with other users in the same room. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val room = Host.app.getString(R.string.room)
    /**
     * A random eight-character suffix goes on every text and some names, so rows left in the room
     * by earlier runs never match this run's checks.
     */
    private val tag = UUID.randomUUID().toString().take(8)
    private val me = "Ana"
    /**
     * Each User adds itself here when built, so close can reach every socket.
     */
    private val users = mutableListOf<User>()
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var chat: ChatFragment
    /**
     * This is a getter, looked up on each read, because chat is only assigned once openChat has
     * run.
     */
    private val list get() = chat.requireView().findViewById<RecyclerView>(R.id.rvMessages)

    /** Another user of the room, on its own socket. */
    private inner class User(val name: String) {
        // These are copy-on-write lists because socket.io's listeners add to them on its own
        // thread while the test thread reads them.
        val received = CopyOnWriteArrayList<JSONObject>()
        val reported = CopyOnWriteArrayList<String>()
        val socket = IO.socket(Host.app.getString(R.string.api_url) + ":" + Host.app.getString(R.string.socket_port)).apply {
            // Each messages event carries a JSON array, whether it is the room's history or a new
            // message, and every element of it is kept.
            on("messages") { val batch = it[0] as JSONArray; for (i in 0 until batch.length()) received.add(batch.getJSONObject(i)) }
            on("messageReported") { reported.add((it[0] as JSONObject).getString("id")) }
            connect()
            // Register follows connect and is sent as a JSON string with the same fields as
            // RegisterChat.
            emit("register", JSONObject().put("room", room).put("username", name).toString())
            users.add(this@User)
        }

        // The payload has the same fields as SendMessage and is also sent as a JSON string.
        fun say(text: String) = socket.emit("message", JSONObject().put("username", name).put("message", text).put("room", room).toString())
        fun got(text: String) = received.any { it.getString("message") == text }
    }

    /**
     * Host.playerService comes first so that the player page's bind finds the service. Both pager
     * pages already exist once the activity is set up, which lets single() find exactly one
     * ChatFragment.
     */
    private fun openChat() {
        Host.playerService()
        main = Host.mainScreen(me)
        chat = main.get().supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single()
        // The click turns the pager to the chat page, which is what resumes the chat fragment.
        main.get().findViewById<Button>(R.id.goChatButton).performClick()
    }

    /** A row as the list binds it at [position] (the load button at 0), and its message text. */
    private fun row(position: Int) = list.adapter!!.run { createViewHolder(list, getItemViewType(position)).also { bindViewHolder(it, position) } }.itemView
    /**
     * Gives null for a null row, or for one without a message view.
     */
    private fun text(row: View?) = row?.findViewById<TextView>(R.id.message)?.text?.toString()
    // The app changes its list on the socket's thread, so a read that meets a change is read again.
    private fun texts(): List<String?> = runCatching { (1 until list.adapter!!.itemCount).map { text(row(it)) } }.getOrElse { texts() }
    private fun shown(text: String) = text in texts()

    /** The row on screen at [position], once the list has scrolled there and laid it out. */
    private fun onScreen(position: Int): View? {
        // scrollToPosition only asks for a layout. Idling the main looper for 50 ms lets that
        // layout run, and until it does findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        return list.findViewHolderForAdapterPosition(position)?.itemView
    }

    /** The side of the row that its message sits at. */
    private fun side(row: View) = row.findViewById<LinearLayout>(R.id.layoutMessage).gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK

    /** The last row on screen shows [text]. */
    private fun lastShows(text: String) = text(list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)?.itemView) == text

    /** Long press on the row, the menu's item, then yes in the confirmation. */
    private fun act(text: String, item: Int) {
        // The index in texts plus 1 is the adapter position, because texts leaves out the load
        // button row.
        onScreen(texts().indexOf(text) + 1)!!.performLongClick()
        val menu = ShadowAlertDialog.getLatestAlertDialog().listView
        // The entry is found by item id, not by position, and first throws if the menu lacks that
        // id.
        val index = (0 until menu.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == item }
        menu.performItemClick(menu.adapter.getView(index, null, menu), index, index.toLong())
        // Idling lets the chosen item open its confirmation before the latest dialog is fetched
        // again.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling again lets the removal reach the list before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun close() {
        // This runs after failed tests too, so every socket a test opened is closed.
        users.forEach { it.socket.close() }
        main.destroy()
    }

    @Test
    fun theChatShowsTheRoomsMessagesAndNewOnesAtTheStartSide() {
        val beto = User("Beto")
        beto.say("hola $tag")
        // Beto spoke before the chat opened, so this row has to come in with the room's history.
        openChat()
        Host.waitFor { shown("hola $tag") }
        beto.say("¿qué tal? $tag")
        Host.waitFor { lastShows("¿qué tal? $tag") }
        val row = row(list.adapter!!.itemCount - 1)
        assertEquals("Beto", row.findViewById<TextView>(R.id.username).text.toString())
        // Another user's message sits at the start side.
        assertEquals(Gravity.START, side(row))
        assertTrue(row.findViewById<TextView>(R.id.timestamp).text.matches(Regex("\\d\\d:\\d\\d")))
    }

    @Test
    fun aSentMessageShowsAtOnceAtTheEndSideAndReachesTheOthers() {
        val beto = User("Beto")
        openChat()
        main.pause().resume()
        val input = chat.requireView().findViewById<EditText>(R.id.messageText)
        val send = chat.requireView().findViewById<ImageButton>(R.id.sendButton)
        val before = list.adapter!!.itemCount
        send.performClick()
        // With the input empty, send adds no row.
        assertEquals(before, list.adapter!!.itemCount)

        input.setText("buenas $tag")
        send.performClick()
        // The row must be last here and must also reach Beto's socket.
        Host.waitFor { lastShows("buenas $tag") && beto.got("buenas $tag") }
        assertEquals("", input.text.toString())
        val row = row(list.adapter!!.itemCount - 1)
        assertEquals(Gravity.END, side(row))
    }

    @Test
    fun theLoadButtonAddsThePageBeforeTheOldestShown() {
        val beto = User("Beto")
        // Fifteen messages are more than the first load shows, as the assertFalse below checks.
        val sent = (1..15).map { "$it $tag" }
        sent.forEach { beto.say(it) }
        openChat()
        Host.waitFor { shown(sent.last()) }
        assertFalse(shown(sent.first()))
        // Position 0 is the load button, laid out by onScreen before the click.
        onScreen(0)!!.findViewById<Button>(R.id.load_earlier_msgs_btn).performClick()
        Host.waitFor { shown(sent.first()) }
        // Filtering by tag drops other rows. The earlier page must come before the shown rows,
        // keeping the order in which they were sent.
        assertEquals(sent, texts().filter { it!!.endsWith(tag) })
    }

    @Test
    fun reportingAMessageRemovesItHereAndInTheOthersLists() {
        val beto = User("Beto")
        beto.say("spam $tag")
        beto.say("otro spam $tag")
        openChat()
        Host.waitFor { shown("otro spam $tag") }
        act("spam $tag", R.id.report_message)
        assertFalse(shown("spam $tag"))
        assertTrue(shown("otro spam $tag"))
        Host.waitFor { beto.reported.isNotEmpty() }

        // Another user reports the other one; its id comes with the room's history on registering.
        val carla = User("Carla")
        Host.waitFor { carla.got("otro spam $tag") }
        // The server's id comes from Carla's copy of the history, and the report is then sent from
        // her socket. The app must drop the row without acting itself.
        val id = carla.received.first { it.getString("message") == "otro spam $tag" }.getString("id")
        carla.socket.emit("reportMessage", JSONObject().put("id", id).put("room", room).toString())
        Host.waitFor { !shown("otro spam $tag") }
    }

    @Test
    fun reportingAUserRemovesAllTheirMessages() {
        // The tag in Beto's name keeps this run's user apart from any Beto with messages left from
        // earlier runs.
        val beto = User("Beto$tag")
        val carla = User("Carla")
        beto.say("uno $tag")
        beto.say("dos $tag")
        carla.say("tres $tag")
        openChat()
        Host.waitFor { shown("tres $tag") }
        act("uno $tag", R.id.report_user)
        // Reporting one message's user removes both of that user's rows, while Carla's row stays.
        assertFalse(shown("uno $tag") || shown("dos $tag"))
        assertTrue(shown("tres $tag"))
    }

    @Test
    fun blockingAUserHidesTheirMessagesNowAndLater() {
        val beto = User("Beto$tag")
        val carla = User("Carla")
        beto.say("molesto $tag")
        openChat()
        Host.waitFor { shown("molesto $tag") }
        act("molesto $tag", R.id.block_user)
        assertFalse(shown("molesto $tag"))

        beto.say("otra vez $tag")
        // Carla getting the message shows the server sent it to the room. Its absence here is
        // therefore the block, not a delay, and Carla's later row shows the list is still
        // updating.
        Host.waitFor { carla.got("otra vez $tag") }
        carla.say("después $tag")
        Host.waitFor { shown("después $tag") }
        assertFalse(shown("otra vez $tag"))
    }
}
