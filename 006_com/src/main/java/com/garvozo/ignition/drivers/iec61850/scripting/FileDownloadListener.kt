/*
 * Connects the device's client event bus to a coroutine suspended on a file download. Only a
 * download success or error message ends the wait. When one arrives, the listener unregisters
 * itself, logs the outcome with both paths, and resumes the continuation with the MMS error code,
 * using Success when that code is null.
 */
package com.garvozo.ignition.drivers.iec61850.scripting

import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import com.weldarex.iec61850.ClientMMSErrorCode
import com.weldarex.iec61850.ClientRequestMessageType
import com.weldarex.iec61850.Node
import kotlinx.coroutines.CancellableContinuation
import java.nio.file.Path

class FileDownloadListener(
    private val device: Iec61850Device,
    private val remoteFilePath: Path,
    private val localFilePath: Path,
    private val continuation: CancellableContinuation<ClientMMSErrorCode>,
) : Iec61850Device.ClientEventBus.ClientEventListener {
    
    override fun onClientRequestMessage(
        node: Node?,
        contextMessage: String?,
        type: ClientRequestMessageType?,
        mmsErrorCode: ClientMMSErrorCode?,
        msg: String?,
    ) {
        // Only the outcome of the file download ends the wait; the listener unregisters itself then
        if (type == ClientRequestMessageType.Client_Request_Error_FileDownload ||
            type == ClientRequestMessageType.Client_Request_Success_FileDownload
        ) {
            // Unregistering before resuming stops a later download event from resuming the same
            // continuation a second time, which would throw.
            device.clientEventBus.removeClientEventListener(this)
            Iec61850ScriptingFunctions.LOGGER.debug("readFile $remoteFilePath -> $localFilePath: mmsErrorCode=$mmsErrorCode msg=$msg")
            continuation.resumeWith(Result.success(mmsErrorCode ?: ClientMMSErrorCode.Success))
        }
    }
}
