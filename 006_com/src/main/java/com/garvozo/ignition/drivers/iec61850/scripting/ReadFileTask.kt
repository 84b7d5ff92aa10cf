/*
 * Wraps a copy of a remote file into a local path as a suspending function of a CoroutineScope.
 * Invoking it converts both strings to Paths and returns the MMS error code from readFileImpl.
 */
package com.garvozo.ignition.drivers.iec61850.scripting

import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import com.weldarex.iec61850.ClientMMSErrorCode
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path

internal class ReadFileTask(
    private val functions: Iec61850ScriptingFunctions,
    private val device: Iec61850Device,
    private val remoteFilePath: String,
    private val localFilePath: String,
) : suspend (CoroutineScope) -> ClientMMSErrorCode {
    /**
     * Path.of throws InvalidPathException for a malformed string before readFileImpl runs.
     */
    override suspend fun invoke(scope: CoroutineScope): ClientMMSErrorCode = 
        functions.readFileImpl(device, Path.of(remoteFilePath), Path.of(localFilePath))
}
