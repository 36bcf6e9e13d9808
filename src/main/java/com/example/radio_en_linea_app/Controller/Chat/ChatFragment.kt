/*
 * Shows one chat room in a RecyclerView and keeps it in sync over a Socket.IO connection. onCreate
 * reads the room, socket URL and stored username, and onCreateView builds the list, then opens the
 * socket and attaches its event handlers. Socket events append new messages, insert older ones
 * after the first list entry, remove reported messages and collect blocked usernames that filter
 * later messages. Long-pressing a message opens a menu whose actions are confirmed in a dialog,
 * then emit report or block events and remove the matching messages locally. onDestroyView closes
 * the socket and empties the list, so the next view starts fresh.
 */
package com.example.radio_en_linea_app.Controller.Chat

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.radio_en_linea_app.Controller.Main.PageViewModel
import com.example.radio_en_linea_app.Model.BlockedUserSocket
import com.example.radio_en_linea_app.Model.Message
import com.example.radio_en_linea_app.Model.MessageReported
import com.example.radio_en_linea_app.Model.PreviousMessagesParams
import com.example.radio_en_linea_app.Model.RegisterChat
import com.example.radio_en_linea_app.Model.SendMessage
import com.example.radio_en_linea_app.Model.UserBlocked
import com.example.radio_en_linea_app.Model.UserReported
import com.example.radio_en_linea_app.R
import com.example.radio_en_linea_app.Utilities.LocalStorage
import com.example.radio_en_linea_app.Utilities.USERNAME_KEY
import com.google.gson.Gson

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.sql.Timestamp
import java.util.Date

/**
 * Fragment showing the chat room, kept in sync over a socket connection.
 */
class ChatFragment : Fragment() {

    private lateinit var rvMessages: RecyclerView
    /**
     * Scoped to this fragment; it only receives the section index taken from the arguments in
     * onCreate.
     */
    private var pageViewModel: PageViewModel? = null

    private lateinit var localStorage: LocalStorage

    private lateinit var socket: Socket

    private lateinit var adapter: MessagesAdapter

    /**
     * Read from LocalStorage in configureData and compared with each incoming message's username
     * to decide whether that message is shown as mine or as a broadcast.
     */
    private var username: String = ""

    private lateinit var room: String

    /**
     * Built as api_url + ":" + socket_port from string resources.
     */
    private var socketUrl: String = ""

    private val gson = Gson()

    /**
     * The list the adapter renders, passed to it by reference. Socket handlers and menu actions
     * change it and then notify the adapter, and the socket-side changes are posted to the UI
     * thread.
     */
    private var messages: ArrayList<Message> = ArrayList<Message>()

    /**
     * Only ever appended to in this class and not cleared in onDestroyView, so names from earlier
     * views stay. Duplicates are harmless because isBadUsername uses any().
     */
    private var blockedUsers: ArrayList<BlockedUserSocket> = ArrayList<BlockedUserSocket>()

    /**
     * Runs on each connect event and sends "register" with the room and username as JSON.
     */
    var onConnect: Emitter.Listener = Emitter.Listener {
        Log.d("KatKiriKatKat","Socket connected onConnect()")

        val data: RegisterChat = RegisterChat(room,username)

        val payload = gson.toJson(data)

        socket.emit("register",payload)
    }

    /**
     * it[0] is the JSON array sent by the server. Unlike onMessages, this handler does not check
     * blockedUsers. The batch is inserted at index 1, after the first entry, and the list is not
     * scrolled, so the view keeps its place.
     */
    var onPrevMessages: Emitter.Listener = Emitter.Listener {
        val data = gson.fromJson(it[0].toString(), Array<Message>::class.java)

        Log.d("KatKiriKatKat", "Previous messages:  ${data.size}")

        for (message in data) {
            if (message.username == username) {
                message.type = Message.MINE_TYPE
            }else{
                message.type = Message.BROADCAST_TYPE
            }
            message.formatTimestamp()
        }

        requireActivity().runOnUiThread(java.lang.Runnable {
            messages.addAll(1,data.asList())
            adapter.notifyDataSetChanged()
        })
    }

    var onMessages: Emitter.Listener = Emitter.Listener {
        val data = gson.fromJson(it[0].toString(), Array<Message>::class.java)

        Log.d("KatKiriKatKat", "Messages:  ${data.size}")

        for (message in data) {
            // Messages from names in blockedUsers keep their default type and raw timestamp, and
            // they are left out below.
            if(!isBadUsername(message.username)){
                if (message.username == username) {
                    message.type = Message.MINE_TYPE
                }else{
                    message.type = Message.BROADCAST_TYPE
                }
                message.formatTimestamp()
            }
        }

        // Socket callbacks run off the main thread, so the list is changed on the UI thread, together
        // with the adapter notification.
        val shown = data.filter { !isBadUsername(it.username) }
        requireActivity().runOnUiThread(java.lang.Runnable {
            messages.addAll(shown)
            // A batch of more than one message refreshes the whole list, and a single message
            // inserts only its row, if it is shown.
            if(data.size > 1){
                adapter.notifyDataSetChanged()
            }else{
                // Example: 5 entries before and one shown message give messages.size 6, so one row
                // is inserted at position 5. If that message is filtered out, shown.size is 0 and
                // nothing is inserted.
                adapter.notifyItemRangeInserted(messages.size - shown.size, shown.size)
            }
            scrollToLastMessage()
        })
    }

    var onMessageReported: Emitter.Listener = Emitter.Listener {
        val data: MessageReported = gson.fromJson(it[0].toString(), MessageReported::class.java)

        Log.d("KatKiriKatKat", "A message was reported ${data.id}")

        // deleteMessageById returns early on an empty id and does nothing if the id is no longer
        // in the list.
        requireActivity().runOnUiThread(java.lang.Runnable { deleteMessageById(data.id) })
    }

    /**
     * Runs on the socket thread and changes only blockedUsers. Messages already on screen stay,
     * and only later "messages" batches are filtered.
     */
    var onBlockedUsernames: Emitter.Listener = Emitter.Listener {
        val data: Array<BlockedUserSocket> = gson.fromJson(it[0].toString(), Array<BlockedUserSocket>::class.java)

        blockedUsers.addAll(data)

        Log.d("KatKiriKatKat", "Blocked users: ${data.size}")
    }

    var onConnectError: Emitter.Listener = Emitter.Listener {
        Log.d("KatKiriKatKat", "Connect socket error")
    }

    /**
     * localStorage has to be assigned before configureData, because configureData reads the
     * username from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pageViewModel = ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(PageViewModel::class.java).apply {
            // Falls back to 1 when the fragment was created without arguments.
            setIndex(arguments?.getInt(ARG_SECTION_NUMBER) ?: 1)
        }

        localStorage = LocalStorage(activity?.applicationContext)

        configureData()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(R.layout.chat, container, false)

        // A long press on the list opens the menu built in onCreateContextMenu, and the chosen
        // item goes to onContextItemSelected.
        registerForContextMenu(root.findViewById(R.id.rvMessages))

        configureListeners(root)
        configureMessages(root)
        // The socket is opened with each view, once the list and its adapter exist, since its
        // handlers touch them.
        configureSocket()

        return root
    }

    override fun onCreateContextMenu(
            menu: ContextMenu, v: View,
            menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        val inflater: MenuInflater? = activity?.getMenuInflater()

        Log.d("KatKiriKatKat", "onCreateContextMenu")

        inflater?.inflate(R.menu.context_menu_message, menu)
    }


    override fun onContextItemSelected(item: MenuItem): Boolean {
        // adapter.getSelectedItem() is the message the context menu was opened on. The menu actions
        // only run after the user confirms the dialog.
        val selectedMessage: Message? = adapter.getSelectedItem()

        Log.d("KatKiriKatKat", "item onContextItemSelected" + item.toString() )
        Log.d("KatKiriKatKat", "selectedMessage" + selectedMessage )

        // Each of the three items returns true, even when no message was selected and nothing
        // happens.
        return when (item.itemId) {
            R.id.report_message -> {
                Log.d("KatKiriKatKat", "Report message" )
                if (selectedMessage != null) {
                    confirmAction(R.string.confirm_report_message, DialogInterface.OnClickListener { _, _ -> reportMessage(selectedMessage) })
                }
                true
            }
            R.id.report_user -> {
                Log.d("KatKiriKatKat", "Report user" )

                if (selectedMessage != null) {
                    confirmAction(R.string.confirm_report_user, DialogInterface.OnClickListener { _, _ -> reportUserByMessage(selectedMessage) })
                }
                true
            }
            R.id.block_user -> {
                Log.d("KatKiriKatKat", "Block user" )

                if (selectedMessage != null) {
                    confirmAction(R.string.confirm_block_user, DialogInterface.OnClickListener { _, _ -> blockUserByMessage(selectedMessage) })
                }
                true
            }
            else -> super.onContextItemSelected(item)
        }
    }

    /**
     * If the lookup fails, the exception is only logged and the send button gets no click handler.
     */
    private fun configureListeners(root: View) {
        try {
            val sendBtn: ImageButton = root.findViewById(R.id.sendButton)

            sendBtn.setOnClickListener {
                handleSendMessage()
            }
        } catch ( e: Exception) {
            Log.d("KatKiriKatKat", "o" + e.message )
        }
    }

    private fun configureMessages(root: View) {
        rvMessages = root.findViewById(R.id.rvMessages)

        // These first entries stay at index 0. getPreviousMessages and onPrevMessages treat index
        // 1 as the oldest real message.
        messages.addAll(Message.createMesageList(1))
        // The adapter also receives the fragment, so it can call back into its public methods.
        adapter = MessagesAdapter(this.messages, this)
        rvMessages.setAdapter(adapter)
        rvMessages.setLayoutManager(LinearLayoutManager(getContext()))

        scrollToLastMessage()
    }

    private fun configureData(){
        room = getString(R.string.room)
        socketUrl = getString(R.string.api_url) + ":" +getString(R.string.socket_port)

        Log.d("KatKiriKatKat", "Socket url: ${socketUrl}")

        username = localStorage.getItem(USERNAME_KEY)

        Log.d("KatKiriKatKat", "Username readed: ${username}" )
    }

    /**
     * If IO.socket throws, the error is only logged and none of the handlers are registered.
     */
    private fun configureSocket() {
        Log.d("KatKiriKatKat", "Trying to connect socket: ${socketUrl}")

        try {
            socket = IO.socket(socketUrl)

            Log.d("KatKiriKatKat", "Socket connected: id: ${socket.id()}")
            socket.connect()

            socket.on("connect", onConnect)
            socket.on("prevMessages", onPrevMessages)
            socket.on("messages", onMessages)
            socket.on("messageReported", onMessageReported)
            socket.on("blockedUsernames", onBlockedUsernames)
            socket.on("connect_error", onConnectError)
        } catch (e: Exception) {
            Log.d("KatKiriKatKat", "Failed config socket ${e.message}")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        Log.d("KatKiriKatKat", "View destroyed")

        // The socket is closed together with the view that opened it. messages is cleared so that
        // configureMessages does not add a second seed entry.
        socket.close()
        messages.clear()
    }

    /**
     * Scroll to Last Messsage
     */
    internal fun scrollToLastMessage(){
        // With an empty list this passes -1.
        rvMessages.scrollToPosition(messages.size - 1)
    }

    /**
     * handleSendMessage send the current message
     */
    private fun handleSendMessage() {
        sendMessage()
    }

    /**
     * Linear scan with exact, case-sensitive string equality.
     */
    fun isBadUsername(name: String): Boolean {
        return blockedUsers.any { it.username == name  }
    }

    /**
     * Removes only the first message with this id and notifies its row. The loop breaks right
     * after remove, because continuing a for loop over an ArrayList after removing from it would
     * throw ConcurrentModificationException. Example: for ids [x, a, b], deleting "a" notifies
     * position 1.
     */
    fun deleteMessageById(id: String) {
        if(id == ""){
            return
        }

        // Counts the position of the current message, so it equals the removed row's index when
        // the match is found.
        var indexDeleted = 0
        for (message in messages) {
            if (message.id == id) {
                messages.remove(message)
                requireActivity().runOnUiThread(Runnable { adapter.notifyItemRemoved(indexDeleted) })
                Log.d("KatKiriKatKat", "Deleted message: at index ${indexDeleted}")
                break;
            }
            indexDeleted++
        }
    }

    fun deleteMessagesByUsername(username: String) {
        var indexDeleted = 0

        if(username == ""){
            return
        }

        // Removing through the iterator lets matches be dropped during the walk without
        // ConcurrentModificationException.
        val iter = messages.iterator()

        while (iter.hasNext()) {
            if (iter.next().username == username) {
                iter.remove()
                Log.d("KatKiriKatKat", "Deleted message: at index ${indexDeleted}")
            }

            // Counts positions in the list as it was before removal, so the logged index is the
            // original position. The adapter gets a full refresh rather than per-row removals.
            indexDeleted++
        }

        requireActivity().runOnUiThread(Runnable { adapter.notifyDataSetChanged() })
    }

    /**
     * Asks the server for messages older than messages[1], the oldest real entry. No request is
     * sent when only the first entry exists or that entry has an empty id. The reply arrives as
     * "prevMessages" and is inserted at index 1.
     */
    fun getPreviousMessages() {
        var end_message_id = ""

        if(messages.size > 1){
            end_message_id = messages[1].id
        }

        Log.d("KatKiriKatKat", "end message_id: ${end_message_id}")

        if(end_message_id == ""){
            return
        }

        val params: PreviousMessagesParams = PreviousMessagesParams(end_message_id,room,username)

        val payload = gson.toJson(params)

        socket.emit("getPreviousMessages", payload)
    }

    /**
     * sendMessage will send the message in the editText field
     */
    private fun sendMessage() {

        val messageText = requireView().findViewById<EditText>(R.id.messageText)

        Log.d("KatKiriKatKat", "Edit text check null")

        val message = messageText.text.toString()

        if (message == "") {
            return
        }

        // Timestamp.toString gives the JDBC escape form yyyy-mm-dd hh:mm:ss.fffffffff, which
        // formatTimestamp then processes.
        val message_to_send = Message(username, message, Timestamp(Date().time).toString())

        message_to_send.formatTimestamp()
        message_to_send.type = Message.MINE_TYPE

        messages.add(message_to_send)

        adapter.notifyItemInserted(messages.size - 1)

        scrollToLastMessage()

        messageText.setText("")

        Log.d("KatKiriKatKat", "Trying send message ${message}")

        val payload: SendMessage = SendMessage(username,message,room)

        Log.d("KatKiriKatKat","Payload: ${payload.username} ${payload.message} ${room}")

        val json = gson.toJson(payload)

        Log.d("KatKiriKatKat", json.toString())

        socket.emit("message", json)
    }

    // Alert Dialog
    public fun confirmAction(label: Int, callback: DialogInterface.OnClickListener) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context , R.style.AlertDialogTheme)

        builder.setMessage(label)
                .setPositiveButton(R.string.yes, callback)
                .setNegativeButton(R.string.no
                ) { _, _ ->
                    Log.d("KatKiriKatKat", "Cancel action")
                }

        // Create the AlertDialog object
        builder.create()

        builder.show()
    }

    fun reportMessage(message: Message){
        Log.d("KatKiriKatKat", "Reporting message: ${message.id}")

        val reported: MessageReported = MessageReported(message.id,room)

        val json = gson.toJson(reported)

        Log.d("KatKiriKatKat", json.toString())

        // The local copy is removed right after emitting, without waiting for the server. A later
        // "messageReported" event for the same id finds nothing and changes nothing.
        socket.emit("reportMessage", json)

        deleteMessageById(message.id)
    }

    fun reportUserByMessage(message: Message){
        Log.d("KatKiriKatKat", "Reporting user: ${message.username}")

        // Carries the selected message's id along with its author's name.
        val reported: UserReported = UserReported(message.id, message.username)

        val json = gson.toJson(reported)

        Log.d("KatKiriKatKat", json.toString())

        socket.emit("reportUser", json)

        // Removes every message by that user from the list, but does not add the user to
        // blockedUsers, so their later messages still appear.
        deleteMessagesByUsername(reported.username)
    }

    fun blockUserByMessage(message: Message){
        Log.d("KatKiriKatKat", "Blocking user: ${message.username}")

        // Pairs the current user with the name being blocked.
        val blocked: UserBlocked = UserBlocked(username, message.username)

        val json = gson.toJson(blocked)

        Log.d("KatKiriKatKat", json.toString())

        socket.emit("blockUser", json)

        // blockedUsers is not updated here, so isBadUsername stays false for this name until a
        // "blockedUsernames" event lists it.
        deleteMessagesByUsername(blocked.bad_username)
    }

    companion object {
        /**
         * The fragment argument representing the section number for the fragment.
         */
        private const val ARG_SECTION_NUMBER = "section_number"

        @JvmStatic
        fun newInstance(sectionNumber: Int): ChatFragment {
            return ChatFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                }
            }
        }
    }
}
