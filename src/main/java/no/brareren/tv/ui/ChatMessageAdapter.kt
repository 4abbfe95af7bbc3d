/*
 * Displays Post items as RecyclerView rows, each inflated from chat_item and filled with the
 * post's name and body. As a ListAdapter it keeps the current list itself and uses
 * ItemDiffCallback to work out which rows change when a new list is submitted.
 */
package no.brareren.tv.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer

import no.brareren.tv.R
import no.brareren.tv.models.Post

class ChatMessageAdapter : ListAdapter<Post, ChatMessageAdapter.ChatMessageViewHolder>(
    ItemDiffCallback()
) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatMessageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Passing false leaves it to the RecyclerView to attach the row, which it does itself for
        // every ViewHolder.
        return ChatMessageViewHolder(inflater.inflate(R.layout.chat_item, parent, false))
    }

    override fun onBindViewHolder(holder: ChatMessageViewHolder, position: Int) =
        holder.bind(getItem(position))

    class ChatMessageViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(item: Post) {
            containerView.findViewById<TextView>(R.id.chatAuthor).text = item.name
            containerView.findViewById<TextView>(R.id.chatMessage).text = item.body
        }
    }
}
