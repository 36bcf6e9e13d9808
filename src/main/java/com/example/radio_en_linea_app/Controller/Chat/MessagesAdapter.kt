/*
 * Fills a RecyclerView from a shared list of Message objects and lays out two kinds of row.
 * Position 0 always shows a load-earlier button that asks the ChatFragment for previous messages,
 * and every other position shows a message row. A long press on any row stores its position in
 * currentPos, and getSelectedItem later returns the message at that position.
 */
package com.example.radio_en_linea_app.Controller.Chat

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.radio_en_linea_app.Model.Message
import com.example.radio_en_linea_app.R

class MessagesAdapter (
    private val messages: MutableList<Message>,
    val chatFragment: ChatFragment
) : RecyclerView.Adapter<MessagesAdapter.ViewHolder>() {

    /**
     * Holds the position of the last long-pressed row, starting at NO_POSITION (-1), so
     * getSelectedItem returns null until a row is long-pressed.
     */
    var currentPos: Int = RecyclerView.NO_POSITION

    companion object {
        const val LOAD_MESSAGES_BTN_TYPE = 0
        const val MESSAGE_TYPE = 1
    }

    // Views missing from the inflated layout stay null, so the types are left inferred
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnLongClickListener {
        val usernameTextView = itemView.findViewById<TextView>(R.id.username)
        val messageTextView = itemView.findViewById<TextView>(R.id.message)
        val timestampTextView = itemView.findViewById<TextView>(R.id.timestamp)
        val layoutMessage = itemView.findViewById<LinearLayout>(R.id.layoutMessage)
        val loadMessagesBtn = itemView.findViewById<Button>(R.id.load_earlier_msgs_btn)
        init {
            itemView.setOnLongClickListener(this)
        }
        /**
         * Returning false leaves the long click unconsumed, so other long-click handling on the
         * view still runs.
         */
        override fun onLongClick(v: View?): Boolean {
            currentPos = absoluteAdapterPosition
            return false
        }
    }

    fun getSelectedItem(): Message? {
        // The range check covers a position that is stale because the list shrank, e.g. currentPos
        // 5 with 3 messages returns null.
        if (currentPos >= 0 && currentPos < messages.size) {
            return messages[currentPos]
        }
        return null
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder: ViewHolder
        // The viewType comes from getItemViewType, so only position 0 inflates the button layout.
        if (viewType == LOAD_MESSAGES_BTN_TYPE) {
            // Create a new holder instance
            holder = ViewHolder(inflater.inflate(R.layout.load_earlier_messages, parent, false))

        } else {
            // Create a new holder instance
            holder = ViewHolder(inflater.inflate(R.layout.message, parent, false))
        }

        return holder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val message: Message = messages.get(position)

        if (getItemViewType(position) == LOAD_MESSAGES_BTN_TYPE) {
            viewHolder.loadMessagesBtn.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    chatFragment.getPreviousMessages()
                }
            })
        } else {
            viewHolder.usernameTextView.text = message.username
            viewHolder.messageTextView.text = message.message
            viewHolder.timestampTextView.text = message.timestamp
            // Messages of MINE_TYPE are aligned to the end side and all others to the start.
            if (message.type == Message.MINE_TYPE) {
                viewHolder.layoutMessage.gravity = Gravity.END
            } else {
                viewHolder.layoutMessage.gravity = Gravity.START
            }

        }
    }

    override fun getItemViewType(position: Int): Int {
        // With 4 messages, position 0 is the button and positions 1 to 3 are message rows.
        return if (position == 0) LOAD_MESSAGES_BTN_TYPE else {
            MESSAGE_TYPE
        }
    }

    override fun getItemCount(): Int {
        return messages.size
    }
}
