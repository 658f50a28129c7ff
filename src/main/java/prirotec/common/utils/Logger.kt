/*
 * Writes exception reports to the Android log; the string overloads d, i, w and e have empty
 * bodies.
 */
package prirotec.common.utils

import android.util.Log

object Logger {

    private fun getCallingClass(): String {
        val stacktrace = Thread.currentThread().stackTrace[4].className
        return stacktrace.substring(stacktrace.lastIndexOf(".") + 1)
    }

    fun d(log: String) {
    }

    fun i(log: String) {
    }

    fun w(log: String) {
    }

    fun e(log: String) {
    }

    fun e(e: Exception) {
        // The tag is the class of the innermost frame, and the message is followed by one "  at"
        // line per frame.
        Log.e(e.stackTrace[0].className, dump(e))
        e.printStackTrace()
    }

    private fun dump(e: Exception): String = "Error: ${e.message}\n${getStackTrace(e.stackTrace)}"

    private fun getStackTrace(elements: Array<StackTraceElement>): String {
        val builder = StringBuilder()
        for (traceElement in elements) {
            builder.append("  at ").append(traceElement.toString()).append("\n")
        }
        return builder.toString()
    }
}
