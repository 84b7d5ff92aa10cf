/*
 * Holds a device and two path strings, and when invoked converts them to Paths and passes them to
 * writeFileImpl, returning the MMS error code of the upload.
 */
package com.garvozo.ignition.drivers.iec61850.scripting

import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import com.weldarex.iec61850.ClientMMSErrorCode
import java.nio.file.Path

internal class WriteFileResult(
    private val functions: Iec61850ScriptingFunctions,
    private val device: Iec61850Device,
    private val localFilePath: String,
    private val remoteFilePath: String,
) {

    suspend operator fun invoke(): ClientMMSErrorCode {
        // The local path comes first here, matching writeFileImpl, which is the reverse of the
        // argument order ReadFileResult uses.
        val localFilePath = Path.of(localFilePath)
        val remoteFilePath = Path.of(remoteFilePath)

        return functions.writeFileImpl(device, localFilePath, remoteFilePath)
    }
}
