/*
 * Wraps a copy of a local file to a remote path as a suspending function of a CoroutineScope.
 * Invoking it converts both strings to Paths and returns the MMS error code from writeFileImpl.
 */
package com.garvozo.ignition.drivers.iec61850.scripting

import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import com.weldarex.iec61850.ClientMMSErrorCode
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path

/**
 * The constructor takes the local path before the remote one, the reverse of ReadFileTask's order.
 */
internal class WriteFileTask(
    private val functions: Iec61850ScriptingFunctions,
    private val device: Iec61850Device,
    private val localFilePath: String,
    private val remoteFilePath: String,
) : suspend (CoroutineScope) -> ClientMMSErrorCode {
    override suspend fun invoke(scope: CoroutineScope): ClientMMSErrorCode = 
        functions.writeFileImpl(device, Path.of(localFilePath), Path.of(remoteFilePath))
}
