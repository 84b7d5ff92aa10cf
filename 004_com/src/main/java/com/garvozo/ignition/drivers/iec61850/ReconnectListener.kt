/*
 * Watches connection status for one Iec61850Device. When the server goes down it launches a
 * ReconnectTask in the device's coroutine scope, and when the server comes back up it resets the
 * retry delay.
 */
package com.garvozo.ignition.drivers.iec61850

import com.weldarex.iec61850.ConnectionStatus
import kotlinx.coroutines.launch

class ReconnectListener(
        private val device: Iec61850Device
): Iec61850Device.ClientEventBus.ClientEventListener{

    @Volatile
    var nextDelay = 100L

    override fun onClientConnectionStatus(connectionStatus: ConnectionStatus) {
        device.logger.debug("ConnectionStatus: $connectionStatus")
        if (connectionStatus == ConnectionStatus.Status_ServerDown)
        {
            device.coroutineScope.launch(
                block = ReconnectTask(device, this)
            )
        }
        if (connectionStatus == ConnectionStatus.Status_ServerUP)
        {
            nextDelay = 100L // reset retry delay
        }
    }


}
