/*
 * Coroutine body for an updated device settings record. It applies the change by deleting the
 * existing device and then creating it again.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord

import kotlinx.coroutines.CoroutineScope

internal class DeviceManagerDeviceSettingsRecordListenerRecordUpdatedClosure(
    private val listener: DeviceManager.DeviceSettingsRecordListener,
    private val settings: DeviceSettingsRecord
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listener.deviceManager.deleteAndShutdownDevice(settings.id)

        // Creation runs only after the device with the same settings id has been deleted and shut
        // down.
        listener.deviceManager.createAndStartupDevice(settings)
    }
}
