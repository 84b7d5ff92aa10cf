/*
 * Tallies how many times each distinct error message is added. Renders a summary of the ten most
 * frequent messages with their counts, plus a note giving the number of any further distinct
 * messages.
 */
package com.garvozo.ignition.gateway.opcua.routes

internal class ErrorBuilder {

    val errors = HashMap<String, Int>()

    fun addError(error: String) {
        if (errors.containsKey(error)) {
            errors[error] = (errors[error] ?: 0) + 1
        } else {
            errors[error] = 1
        }
    }

    override fun toString(): String {
        val max = 10

        val sortedErrors = errors.toList().sortedByDescending { it.second }

        val sb = StringBuilder()
        sb.append("Error parsing the following instructions:")

        for ((error, count) in sortedErrors.take(max)) {
            sb.append("\n`$error` occurred $count time(s).")
        }
        if (sortedErrors.size > max) {
            // Counts distinct messages beyond the ten shown, not their total occurrences.
            sb.append("\n...and ${sortedErrors.size - max} more errors. See log.")
        }

        return sb.toString()
    }

}
