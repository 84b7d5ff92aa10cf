/*
 * Groups error messages by their text and records every line number on which each one is added.
 * Renders a summary of at most ten messages, each showing up to ten of its line numbers.
 */
package com.garvozo.ignition.gateway.opcua.routes

internal class LineNumberErrorBuilder {

    val errors = HashMap<String, ArrayList<Int>>()

    fun addError(error: String, lineNumber: Int) {
        if (errors.containsKey(error)) {
            errors[error] = (errors[error] ?: ArrayList<Int>()).also { it.add(lineNumber) }
        } else {
            errors[error] = ArrayList<Int>().also { it.add(lineNumber) }
        }
    }

    override fun toString(): String {
        val maxErrors = 10
        val maxLineNumbers = 10

        // frequent errors first, weighted toward those that start on earlier lines
        val sortedErrors = errors
            .toList()
            .sortedByDescending{
                it.second.size / it.second.first().toFloat()
            }

        val sb = StringBuilder()
        sb.append("Error parsing the following instructions:")

        for ((error, lines) in sortedErrors.take(maxErrors)) {
            if (lines.size == 1) {
                sb.append("\n`$error` occurred on line ${lines.take(maxLineNumbers).joinToString(", ")}")
            } else {
                sb.append("\n`$error` occurred on lines: ${lines.take(maxLineNumbers).joinToString(", ")}")
                if (lines.size > maxLineNumbers) {
                    sb.append("... and ${lines.size - maxLineNumbers} more")
                }
            }
        }
        if (sortedErrors.size > maxErrors) {
            sb.append("\n...and ${sortedErrors.size - maxErrors} more errors. See log.")
        }

        return sb.toString()
    }

}
