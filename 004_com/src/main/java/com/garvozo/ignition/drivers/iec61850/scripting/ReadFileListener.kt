/*
 * Acts as a one-shot listener that completes a suspended file read when the client event bus
 * reports that a download has ended. It ignores every message except a download success or a
 * download error, and removes itself from the bus on the first of these. After a successful
 * download it moves the fetched file from the device's file services directory to the requested
 * local path. It then resumes the waiting coroutine with the MMS error code, or with the exception
 * if the move fails.
 */
package com.garvozo.ignition.drivers.iec61850.scripting

import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import com.garvozo.ignition.drivers.iec61850.Iec61850Device.ClientEventBus.ClientEventListener
import com.weldarex.iec61850.ClientMMSErrorCode
import com.weldarex.iec61850.ClientRequestMessageType
import com.weldarex.iec61850.Node
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class ReadFileListener(
    private val device: Iec61850Device,
    private val remoteFilePath: Path,
    private val localFilePath: Path,
    private val continuation: CancellableContinuation<ClientMMSErrorCode>,
) : ClientEventListener {

    override fun onClientRequestMessage(
        node: Node?,
        contextMessage: String?,
        type: ClientRequestMessageType?,
        mmsErrorCode: ClientMMSErrorCode?,
        msg: String?,
    ) {
        if (type == ClientRequestMessageType.Client_Request_Error_FileDownload ||
            type == ClientRequestMessageType.Client_Request_Success_FileDownload
        ) {
            // Unregistering before resuming means a later download message cannot resume the same
            // continuation a second time.
            device.clientEventBus.removeClientEventListener(this)

            Iec61850ScriptingFunctions.LOGGER.debug("readFile: mmsErrorCode=$mmsErrorCode msg=$msg")

            if (mmsErrorCode == ClientMMSErrorCode.Success &&
                type == ClientRequestMessageType.Client_Request_Success_FileDownload
            ) {
                // the downloaded file lands in the file services directory; move it to the requested location
                val tempFilePath = device.fileServicesDirectory.resolve(remoteFilePath.fileName)

                try {
                    // Only the remote file name is kept, so a remote path "a/b/x.dat" is looked up
                    // as fileServicesDirectory/x.dat, and an existing file at the local path is
                    // overwritten.
                    Files.move(tempFilePath, localFilePath, StandardCopyOption.REPLACE_EXISTING)
                } catch (e: Exception) {
                    // A failed move is reported as the exception rather than as an error code, and
                    // the return skips the normal resume below.
                    continuation.resumeWithException(e)
                    return
                }
            }

            // Error messages resume with their own code, and a null code is reported as Success.
            continuation.resume(mmsErrorCode ?: ClientMMSErrorCode.Success)
        }
    }
}
