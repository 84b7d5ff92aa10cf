/*
 * Applies an edited device settings record. The running device is shut down first, then its data
 * folder and system tags are brought in line with the new name, and a fresh device is created from
 * the record. When the name is unchanged, only the system tags are updated in place. When the
 * manager knew no device under that id, the folder and tag steps are skipped and the device is
 * just created.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord

import java.io.IOException
import java.nio.file.Files

import kotlinx.coroutines.CoroutineScope

import org.apache.commons.io.FileUtils

internal class DeviceManagerDeviceSettingsRecordListenerRecordUpdatedClosure(private val settings: DeviceSettingsRecord,
                                                                             private val manager: DeviceManager) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val id = settings.id
    val oldDeviceName = manager.deleteAndShutdownDevice(id)
    if (null != oldDeviceName) {
      val newDeviceName = settings.name
      if (oldDeviceName != newDeviceName) {
        val oldDeviceFolderPath = DeviceManager.getDeviceFolderPath(id, oldDeviceName)
        if (Files.isDirectory(oldDeviceFolderPath)) {
          val newDeviceFolderPath = DeviceManager.getDeviceFolderPath(id, newDeviceName)
          // An existing folder under the new name is removed first so the move below has a free
          // target. If that delete fails, the move is still tried and its own failure is logged.
          if (Files.exists(newDeviceFolderPath)) {
            try {
              FileUtils.deleteDirectory(newDeviceFolderPath.toFile())
              manager.logger.debug("Successfully deleted existing device directory '{}'", newDeviceFolderPath)
            } catch (e: IOException) {
              manager.logger.warn(
                  "There was an unexpected problem deleting existing device directory '{}'",
                  newDeviceFolderPath,
                  e
              )
            }

          }
          try {
            Files.move(oldDeviceFolderPath, newDeviceFolderPath)
            manager.logger.debug(
                "Successfully renamed existing device directory '{}' to new device directory '{}",
                oldDeviceFolderPath,
                newDeviceFolderPath
            )
          } catch (e: IOException) {
            manager.logger.warn(
                "There was an unexpected problem moving existing device directory '{}' to new device directory '{}",
                oldDeviceFolderPath,
                newDeviceFolderPath,
                e
            )
          }

        }
        // On a rename the device's system tags are removed and added again from the record,
        // whether or not the folder move succeeded.
        manager.deviceSystemTags.removeDevice(settings.id)
        manager.deviceSystemTags.addDevice(settings)
      } else {
        manager.deviceSystemTags.updateDevice(settings)
      }
    }
    manager.createAndStartupDevice(settings)
  }
}
