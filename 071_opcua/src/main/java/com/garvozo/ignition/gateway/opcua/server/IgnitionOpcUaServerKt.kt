/*
 * Expands configured hostnames: entries wrapped in angle brackets are resolved through
 * HostnameUtil, and other entries pass through unchanged, in input order.
 */
@file:JvmName("IgnitionOpcUaServerKt")

package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.sdk.server.util.HostnameUtil

internal fun List<String>.sanitizeHostName(): List<String> {
    val expandedHostnames = mutableListOf<String>()

    // Results are appended as-is, so duplicates across entries are kept.
    forEach { hostname ->
        val chosenHostnames = if (hostname.matches("<.+>".toRegex())) {
            // dealing with a hostname literal
            val literal = hostname.removeSurrounding("<", ">")
            // "<hostname>" gives the local host name; other bracketed text goes to getHostnames.
            if (literal == "hostname") {
                setOf(HostnameUtil.getHostname())
            } else {
                HostnameUtil.getHostnames(literal)
            }
        } else {
            setOf(hostname)
        }
        expandedHostnames += chosenHostnames
    }

    return expandedHostnames
}
