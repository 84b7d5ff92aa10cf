package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.client.gateway_interface.GatewayConnection
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener

/**
 * Reloads all providers once the gateway connection is up and the session is valid again.
 */
internal class SessionRefreshListener(val frame: TagBrowserFrame) : PropertyChangeListener {
    override fun propertyChange(e: PropertyChangeEvent) {
        when (e.propertyName) {
            "sessionValid", "connectionUp" -> {
                // Only a GatewayConnection is expected as the event source; any other source fails
                // this cast.
                val connection = e.source as GatewayConnection
                // Either event alone is not enough; refresh only when the connection is up and the
                // session is valid together.
                if (connection.isConnectionUp && connection.isSessionValid) {
                    frame.refresh(emptyList())
                }
            }
        }
    }
}
