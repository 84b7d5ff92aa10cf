/*
 * Handles removal of a device's settings record as a suspend block run in a coroutine scope. It
 * shuts the device down and drops it from the manager, removes the device's system tags, then
 * deletes the device's folder on disk.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.web.models.KeyValue

import java.io.IOException

import kotlinx.coroutines.CoroutineScope

import org.apache.commons.io.FileUtils

internal class DeviceManagerDeviceSettingsRecordListenerRecordDeletedClosure(private val manager: DeviceManager,
                                                                             private val key: KeyValue) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val oldDeviceName = manager.deleteAndShutdownDevice(key.asLong)

    // delete the settings in the system tags for the device
    manager.deviceSystemTags.removeDevice(key.asLong)

    // The folder is deleted only when the manager returned a name, because the folder path is
    // built from the id and that old name. A failed delete is logged as a warning and not
    // rethrown.
    if (null != oldDeviceName) {
      val deviceFolderPath = DeviceManager.getDeviceFolderPath(key.asLong, oldDeviceName)
      try {
        FileUtils.deleteDirectory(deviceFolderPath.toFile())
        manager.logger.debug("Successfully deleted device directory '{}'", deviceFolderPath)
      } catch (e: IOException) {
        manager.logger.warn("There was an unexpected problem deleting device directory '{}'", deviceFolderPath, e)
      }
    }
  }
}
