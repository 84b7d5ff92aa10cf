/*
 * Builds the replacement DeviceProps for a device from its settings record, ignoring the id and
 * previous props passed in; a null description becomes an empty string.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord

internal class DeviceManagerDeviceStatusTagManagerUpdateDeviceClosure1x1(private val record: DeviceSettingsRecord) : (Long, DeviceManager.DeviceProps) -> DeviceManager.DeviceProps? {
  override fun invoke(id: Long, props: DeviceManager.DeviceProps): DeviceManager.DeviceProps? {
    return DeviceManager.DeviceProps(
        record.name, record.description?.let { it } ?: "", record.enabled)
  }
}
