/*
 * Builds a ClassName::methodName log tag from the stack frame at a given depth of a fresh stack
 * trace.
 */
package no.brareren.tv.elastic

import java.util.regex.Pattern

object StackHelper {
    /**
     * Matches trailing $digits groups, so Outer$1$2 reduces to Outer.
     */
    private val ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$")

    fun getTag(callStackIndex: Int): String {
        val stackTrace = Throwable().stackTrace
        if (stackTrace.size <= callStackIndex) {
            throw IllegalStateException("Synthetic stacktrace didn't have enough elements: are you using proguard?")
        }

        return createStackElementTag(stackTrace[callStackIndex])
    }

    private fun createStackElementTag(element: StackTraceElement): String {
        val methodName = element.methodName

        // strip anonymous class suffixes like $1
        val callerClassName: String = element.className.let {
            val m = ANONYMOUS_CLASS.matcher(it)
            if (m.find()) m.replaceAll("") else it
        }
        // For a.b.Foo this yields Foo; a name without a dot is kept whole.
        val tag = callerClassName.substring(callerClassName.lastIndexOf('.') + 1)
        return "$tag::$methodName"
    }
}
