/*
 * Coroutine body for an added device settings record. It has the listener's device manager create
 * and start up a device from that record.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord

import kotlinx.coroutines.CoroutineScope

internal class DeviceManagerDeviceSettingsRecordListenerRecordAddedClosure(
    private val listener: DeviceManager.DeviceSettingsRecordListener,
    private val settings: DeviceSettingsRecord
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listener.deviceManager.createAndStartupDevice(settings)
    }
}
