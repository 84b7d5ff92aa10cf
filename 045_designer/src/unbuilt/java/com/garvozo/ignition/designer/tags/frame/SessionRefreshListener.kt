/*
 * Refreshes the tag browser frame when a gateway connection reports a change to its connection or
 * session state and both are now good.
 */
package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.client.gateway_interface.GatewayConnection
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener

private class SessionRefreshListener(val frame: TagBrowserFrame) : PropertyChangeListener {
    override fun propertyChange(e: PropertyChangeEvent) {
        // Changes to any other property are ignored.
        if (e.propertyName == "connectionUp" ||
            e.propertyName == "sessionValid"
        ) {
            val connection = e.source as GatewayConnection
            if (connection.isConnectionUp &&
                connection.isSessionValid
            ) {
                frame.refresh()
            }
        }
    }
}
