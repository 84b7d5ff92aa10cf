/*
 * Coroutine body for a deleted settings record. The listener's device manager deletes and shuts
 * down the device identified by the record key's Long value.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.web.models.KeyValue

import kotlinx.coroutines.CoroutineScope

internal class DeviceManagerDeviceSettingsRecordListenerRecordDeletedClosure(
    private val listener: DeviceManager.DeviceSettingsRecordListener,
    private val key: KeyValue
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listener.deviceManager.deleteAndShutdownDevice(key.asLong)
    }
}
