/*
 * A plain holder for a post's id, name and body.
 */
package no.brareren.tv.models

data class Post(
    val id: String?,
    val name: String?,
    val body: String?,
)
