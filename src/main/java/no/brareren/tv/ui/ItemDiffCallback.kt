package no.brareren.tv.ui

import androidx.recyclerview.widget.DiffUtil
import no.brareren.tv.models.Post

/**
 * Posts are the same item when their ids match, and unchanged when all fields are equal.
 */
class ItemDiffCallback : DiffUtil.ItemCallback<Post>() {

    override fun areItemsTheSame(oldItem: Post, newItem: Post): Boolean = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: Post, newItem: Post): Boolean = oldItem == newItem
}
