package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.opcua.OpcUaModule
import java.io.File
import java.nio.file.InvalidPathException

/**
 * Provides the folder in the filesystem where the driver can save its own data, creating it if needed.
 */
internal class DriverAdapterDriverAddressSpaceDriverContextImpl_homeFolderClosure2(private val adapter: DriverAdapter) :
    Function0<File> {
  override fun invoke(): File {
    return try {
      // The driver name is used as given; only an InvalidPathException from resolving it triggers
      // the fallback below. mkdirs() returns false when the folder already exists, so repeated
      // calls are harmless and return the same path.
      OpcUaModule.devicesDir.toPath().resolve(adapter.driverName).toFile().also { it.mkdirs() }
    } catch (e: InvalidPathException) {
      // We can end up with a InvalidPathException here if someone puts a weird character such as a NUL in the device
      // name. Try the folder again with a nice name. Make sure we still include the unique ID of the device in the
      // event that two devices reduce to the same folder name.
      OpcUaModule.devicesDir.toPath().resolve(
        DeviceManager.invalidCharactersRegex.replace(adapter.driverName.trim(), "_") + "_" + adapter.deviceSettings.id
      ).toFile().also { it.mkdirs() }
    }
  }
}
