/*
 * Reads a device manifest from a JSON file in UTF-8, parsing it with the address space's shared
 * Gson instance into a DeviceManifest.
 */
package com.garvozo.ignition.drivers.bacnet

import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.io.FileReader
import java.nio.charset.StandardCharsets

internal class ReadDeviceManifestFileTask(
    private val deviceManifestFile: File
) : suspend (CoroutineScope) -> DeviceManifest {

    override suspend fun invoke(scope: CoroutineScope): DeviceManifest {
        val reader = FileReader(deviceManifestFile, StandardCharsets.UTF_8)
        // use closes the reader even if parsing throws.
        return reader.use {
            BacnetIpAddressSpace.GSON.fromJson(it, DeviceManifest::class.java)
        }
    }
}
