/*
 * Wraps a value so getContentIfNotHandled yields it once and then null, while peekContent always
 * yields it.
 */
package no.brareren.tv.utils

open class LiveDataEvent<out T>(private val content: T) {

    private var hasBeenHandled = false

    fun getContentIfNotHandled(): T? {
        return if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
    }

    fun peekContent(): T = content
}
