/*
 * Serializes the device manifest as JSON into the manifest file in UTF-8, using the address
 * space's shared GSON instance.
 */
package com.garvozo.ignition.drivers.bacnet

import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.CoroutineScope

internal class WriteDeviceManifestFileTask(
    private val deviceManifestFile: File,
    private val deviceManifest: DeviceManifest,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // FileWriter without append replaces any existing content, and use closes the writer even
        // if serialization throws.
        FileWriter(deviceManifestFile, Charsets.UTF_8).use { writer ->
            BacnetIpAddressSpace.GSON.toJson(deviceManifest, writer)
        }
    }
}
