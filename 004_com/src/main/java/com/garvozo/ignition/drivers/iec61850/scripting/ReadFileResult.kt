/*
 * Holds a device and two path strings, and when invoked turns the strings into Paths and hands the
 * download to readFileImpl, returning its MMS error code.
 */
package com.garvozo.ignition.drivers.iec61850.scripting

import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import com.weldarex.iec61850.ClientMMSErrorCode
import java.nio.file.Path

internal class ReadFileResult(
    private val functions: Iec61850ScriptingFunctions,
    private val device: Iec61850Device,
    private val remoteFilePath: String,
    private val localFilePath: String,
) {

    suspend operator fun invoke(): ClientMMSErrorCode {
        // Path.of throws InvalidPathException for a string the default file system cannot parse,
        // before any request is made.
        val remoteFilePath = Path.of(remoteFilePath)
        val localFilePath = Path.of(localFilePath)

        return functions.readFileImpl(device, remoteFilePath, localFilePath)
    }
}
