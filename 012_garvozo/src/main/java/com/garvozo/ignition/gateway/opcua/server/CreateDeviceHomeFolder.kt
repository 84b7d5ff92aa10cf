/*
 * Supplies a device's home folder under the module's devices directory, named after the device and
 * created on demand when first asked for.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.opcua.OpcUaModule
import java.io.File
import java.nio.file.InvalidPathException

internal class CreateDeviceHomeFolder(
    private val driverContext: LegacyDriverAdapter<*>.DriverAddressSpace.DriverContextImpl
) : () -> File {
    override fun invoke(): File {
        return try {
            // The result of mkdirs is ignored, so an existing folder is returned as is; a device
            // name the path system rejects throws InvalidPathException and falls through to the
            // sanitised name.
            OpcUaModule.devicesDir.resolve(driverContext.deviceContext.name).toFile().apply { mkdirs() }
        } catch (e: InvalidPathException) {
            // Fall back to replacing invalid characters with the same regex DeviceManager uses.
            OpcUaModule.devicesDir
                .resolve(driverContext.deviceContext.name.trim().replace(DeviceManager.INVALID_CHARACTERS_REGEX, "_"))
                .toFile().apply { mkdirs() }
        }
    }
}
