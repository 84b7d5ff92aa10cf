/*
 * Acts as a one-shot listener that completes a suspended file upload when the event bus reports
 * that an upload has succeeded or failed. On the first such message it unregisters itself so that
 * the continuation is resumed once. After a successful upload it deletes the staged copy from the
 * file services directory, then resumes with the MMS error code.
 */
package com.garvozo.ignition.drivers.iec61850.scripting

import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import com.garvozo.ignition.drivers.iec61850.Iec61850Device.ClientEventBus.ClientEventListener
import com.weldarex.iec61850.ClientMMSErrorCode
import com.weldarex.iec61850.ClientRequestMessageType
import com.weldarex.iec61850.Node
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class WriteFileListener(
    private val device: Iec61850Device,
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
        if (type == ClientRequestMessageType.Client_Request_Error_FileUpload ||
            type == ClientRequestMessageType.Client_Request_Success_FileUpload
        ) {
            // Removing the listener here keeps a later upload message from resuming this
            // continuation again.
            device.clientEventBus.removeClientEventListener(this)

            Iec61850ScriptingFunctions.LOGGER.debug("writeFile: mmsErrorCode=$mmsErrorCode msg=$msg")

            if (mmsErrorCode == ClientMMSErrorCode.Success &&
                type == ClientRequestMessageType.Client_Request_Success_FileUpload
            ) {
                // remove the staged copy from the file services directory after a successful upload
                val tempFilePath = device.fileServicesDirectory.resolve(localFilePath.fileName)

                // The staged copy is named by the local file name alone, so "/tmp/out/x.dat" maps
                // to fileServicesDirectory/x.dat, and a copy that is already gone is not an error.
                Files.deleteIfExists(tempFilePath)
            }

            // Failed uploads leave the staged file in place and resume with their code, and a null
            // code counts as Success.
            continuation.resume(mmsErrorCode ?: ClientMMSErrorCode.Success)
        }
    }
}
