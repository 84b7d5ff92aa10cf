/*
 * Exposes script-callable operations on an IEC 61850 device found by name: listing, downloading
 * and uploading files, reading control point settings, and running select, operate and cancel on a
 * control. Each public entry first resolves the device through getConnectedDeviceOrThrow, and a
 * file or command result other than Success is raised as an exception. File transfers turn the
 * client's event-driven completion into a blocking call: a listener on the device's event bus
 * resumes a suspended coroutine while the script thread waits in runBlocking. Control commands
 * copy the caller's params map, made case-insensitive, onto the matching ClientControlPoint before
 * sending.
 */
package com.garvozo.ignition.drivers.iec61850.scripting

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.script.hints.NoHint
import com.garvozo.ignition.common.script.hints.ScriptArg
import com.garvozo.ignition.common.script.hints.ScriptFunction
import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import com.garvozo.ignition.drivers.iec61850.ktx.address
import com.weldarex.iec61850.Check
import com.weldarex.iec61850.ClientControlPoint
import com.weldarex.iec61850.ClientMMSErrorCode
import com.weldarex.iec61850.DateTime
import com.weldarex.iec61850.FileDirectoryInfo
import com.weldarex.iec61850.OrCat
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.coroutines.resume

class Iec61850ScriptingFunctions {

    @ScriptFunction(docBundlePrefix = "Iec61850ScriptingFunctions")
    fun listFiles(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("remoteFilePath") remoteFilePath: String?
    ): List<String> {
        // A null remoteFilePath is passed to FileDirectory unchanged.
        val device = getConnectedDeviceOrThrow(deviceName)

        // FileDirectory fills this list as an out-parameter, and its return value only reports
        // status.
        val files = ArrayList<FileDirectoryInfo>()
        device.client.FileDirectory(remoteFilePath, files).let { result ->
            if (result != ClientMMSErrorCode.Success) {
                throw Exception("list files failed: $result")
            }
        }
        // Entries whose GetFileName returns null are dropped, so the result can be shorter than
        // the listing.
        return files.mapNotNull {
            it.GetFileName()
        }
    }

    @ScriptFunction(docBundlePrefix = "Iec61850ScriptingFunctions")
    fun readFile(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("remoteFilePath") remoteFilePath: String,
        @ScriptArg("localFilePath") localFilePath: String
    ) {
        val device = getConnectedDeviceOrThrow(deviceName)

        // This blocks the calling script thread until the download ends; after 60 seconds
        // withTimeout cancels the wait and throws TimeoutCancellationException instead of
        // returning a result code.
        runBlocking {
            withTimeout(60_000) {
                readFileImpl(device, remoteFilePath, localFilePath)
            }
        }.let { result ->
            if (result != ClientMMSErrorCode.Success) {
                throw Exception("download failed: $result")
            }
        }
    }

    /**
     * Suspends until FileDownloadListener resumes cont with the final code, or resumes at once
     * with the error if DownloadFile refuses the request.
     */
    private suspend fun readFileImpl(
        device: Iec61850Device,
        remoteFilePath: String,
        localFilePath: String
    ): ClientMMSErrorCode =
        suspendCancellableCoroutine { cont ->

            // the listener completes the continuation when the download finishes
            val listener = FileDownloadListener(device, cont)

            // The listener is registered before the download starts, so a completion raised during
            // or right after DownloadFile still reaches it.
            device.clientEventBus.addClientEventListener(listener)

            device.client.DownloadFile(remoteFilePath, localFilePath).let { result ->
                LOGGER.debug("readFile: initial result=$result")
                // When the request is refused, the listener is removed and the continuation
                // resumed here; on Success the coroutine stays suspended for the listener to
                // resume it.
                if (result != ClientMMSErrorCode.Success) {
                    device.clientEventBus.removeClientEventListener(listener)
                    cont.resume(result)
                }
            }
        }

    @ScriptFunction(docBundlePrefix = "Iec61850ScriptingFunctions")
    fun writeFile(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("localFilePath") localFilePath: String,
        @ScriptArg("remoteFilePath") remoteFilePath: String
    ) {
        val device = getConnectedDeviceOrThrow(deviceName)

        // Same 60-second blocking wait as readFile, applied to the upload.
        runBlocking {
            withTimeout(60_000) {
                writeFileImpl(device, localFilePath, remoteFilePath)
            }
        }.let { result ->
            if (result != ClientMMSErrorCode.Success) {
                throw Exception("upload failed: $result")
            }
        }
    }

    private suspend fun writeFileImpl(
        device: Iec61850Device,
        localFilePath: String,
        remoteFilePath: String
    ): ClientMMSErrorCode =
        suspendCancellableCoroutine { cont ->

            // the listener completes the continuation when the upload finishes
            val listener = FileUploadListener(device, cont)

            device.clientEventBus.addClientEventListener(listener)

            device.client.UploadFile(localFilePath, remoteFilePath).let { result ->
                LOGGER.debug("writeFile: initial result=$result")
                // Refused uploads are handled like refused downloads: remove the listener, then
                // resume with the failing code.
                if (result != ClientMMSErrorCode.Success) {
                    device.clientEventBus.removeClientEventListener(listener)
                    cont.resume(result)
                }
            }
        }

    /**
     * Reads each control's node and returns its current settings under the same keys
     * setFromParamsMap reads, so a returned map can be edited and passed to select, operate or
     * cancel. Check, ctlModel and orCat are given as their swig integer values.
     */
    @ScriptFunction(docBundlePrefix = "Iec61850ScriptingFunctions")
    fun getControlParams(@ScriptArg("deviceName") deviceName: String): List<Map<String, Any>> {
        val deviceName = getConnectedDeviceOrThrow(deviceName)

        return deviceName.client.GetControls().map {
            deviceName.client.ReadNodeBlocking(it.GetControlNode())
            mutableMapOf<String, Any>().apply {
                set("name", it.GetControlNode().address)
                set("ctlModel", it.GetCtlModel().swigValue())
                set("T", it.GetTimeout())
                set("Check", it.GetCheck().swigValue())
                set("ctlNum", it.GetCtlNum())
                set("orCat", it.GetOriginOrCat().swigValue())
                set("orIdent", it.GetOriginOrIdentAsString())
                set("Test", it.GetTest())
            }
        }
    }

    /**
     * The params are copied into a case-insensitive map first, so keys such as "ctlnum" or "CHECK"
     * still match.
     */
    @ScriptFunction(docBundlePrefix = "Iec61850ScriptingFunctions")
    fun select(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("params") params: Map<String, Any>,
        @ScriptArg("controlValue") controlValue: Float
    ) = selectImpl(deviceName, params.caseInsensitive(), controlValue)

    /**
     * Resolves the control by the "name" key, stamps the current UTC time, applies params, sets
     * controlValue for CtlVal_All, then sends Select.
     */
    @NoHint
    private fun selectImpl(
        deviceName: String,
        params: Map<String, Any>,
        controlValue: Float
    ) {
        val device = getConnectedDeviceOrThrow(deviceName)

        // A missing "name", or one that is not a String, fails before any control lookup.
        val controlName = params["name"] as? String
            ?: throw Exception("params must contain control 'name' key")

        val control = getClientControlPointOrThrow(device, controlName)

        val timeStamp = DateTime().apply {
            UTCNow()
        }

        control.apply {
            SetTimeStamp(timeStamp)
            setFromParamsMap(params)
            SetControlValue(controlValue, ClientControlPoint.ControlPointType.CtlVal_All)
        }.also {
            // Logs the values actually held by the control after params were applied.
            LOGGER.info("select params: ${it.joinedToString()}")
        }.Select().let {
            LOGGER.info("select result: $it")
            if (it != ClientMMSErrorCode.Success) {
                throw Exception("select failed: $it")
            }
        }
    }

    @ScriptFunction(docBundlePrefix = "Iec61850ScriptingFunctions")
    fun operate(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("params") params: Map<String, Any>,
        @ScriptArg("controlValue") controlValue: Float
    ) = operateImpl(deviceName, params.caseInsensitive(), controlValue)

    /**
     * Builds the command exactly as selectImpl does, but sends Operate.
     */
    @NoHint
    private fun operateImpl(
        deviceName: String,
        params: Map<String, Any>,
        controlValue: Float
    ) {
        val device = getConnectedDeviceOrThrow(deviceName)

        val controlName = params["name"] as? String
            ?: throw Exception("params must contain control 'name' key")

        val control = getClientControlPointOrThrow(device, controlName)

        val timeStamp = DateTime().apply {
            UTCNow()
        }

        control.apply {
            SetTimeStamp(timeStamp)
            setFromParamsMap(params)
            SetControlValue(controlValue, ClientControlPoint.ControlPointType.CtlVal_All)
        }.also {
            LOGGER.info("operate params: ${it.joinedToString()}")
        }.Operate().let {
            LOGGER.info("operate result: $it")
            if (it != ClientMMSErrorCode.Success) {
                throw Exception("operate failed: $it")
            }
        }
    }

    @ScriptFunction(docBundlePrefix = "Iec61850ScriptingFunctions")
    fun cancel(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("params") params: Map<String, Any>
    ) = cancelImpl(deviceName, params.caseInsensitive())

    /**
     * Like selectImpl, except that no control value is set before Cancel is sent.
     */
    @NoHint
    private fun cancelImpl(
        deviceName: String,
        params: Map<String, Any>
    ) {
        val device = getConnectedDeviceOrThrow(deviceName)

        val controlName = params["name"] as? String
            ?: throw Exception("params must contain control 'name' key")

        val control = getClientControlPointOrThrow(device, controlName)

        val timeStamp = DateTime().apply {
            UTCNow()
        }

        control.apply {
            SetTimeStamp(timeStamp)
            setFromParamsMap(params)
        }.also {
            LOGGER.info("cancel params: ${it.joinedToString()}")
        }.Cancel().let {
            LOGGER.info("cancel result: $it")
            if (it != ClientMMSErrorCode.Success) {
                throw Exception("cancel failed: $it")
            }
        }
    }

    /**
     * A name absent from INSTANCES gives "device not found"; a known device whose client is not
     * alive and ready gives "device not connected". The throw inside apply means the elvis branch
     * is reached only on a failed lookup.
     */
    private fun getConnectedDeviceOrThrow(deviceName: String): Iec61850Device =
        Iec61850Device.INSTANCES[deviceName]
            ?.apply {
                if (!client.IsConnectionAliveAndReady()) {
                    throw Exception("device not connected: $deviceName")
                }
            }
            ?: throw Exception("device not found: $deviceName")

    /**
     * Takes the first control whose node address equals controlName exactly; this comparison is
     * case-sensitive even though the params keys are not.
     */
    private fun getClientControlPointOrThrow(device: Iec61850Device, controlName: String): ClientControlPoint =
        device.client.GetControls().firstOrNull {
            it.GetControlNode().address == controlName
        } ?: throw Exception("control not found: $controlName")

    companion object {
        // The bundle is keyed by the simple class name, and its path is the fully qualified name
        // with dots replaced by slashes, e.g.
        // com/garvozo/ignition/drivers/iec61850/scripting/Iec61850ScriptingFunctions.
        init {
            // registers the resource bundle holding the script function docs
            BundleUtil.get().addBundle(
                Iec61850ScriptingFunctions::class.java.simpleName,
                Iec61850ScriptingFunctions::class.java.classLoader,
                Iec61850ScriptingFunctions::class.java.name.replace('.', '/')
            )
        }

        val LOGGER: Logger = LoggerFactory.getLogger(Iec61850ScriptingFunctions::class.java)
    }

    /**
     * Each field takes the param only when present with the expected type, otherwise the control's
     * current value, and writes it back. For example {"T": 5000} sets the timeout to 5000 and
     * rewrites the other fields unchanged, while a T given as a Long or Double fails the Int cast
     * and leaves the timeout as it was. Check and orCat integers are turned back into enums with
     * swigToEnum, and orIdent is skipped when both the param and the current value are null.
     */
    private fun ClientControlPoint.setFromParamsMap(params: Map<String, Any>) {
        (params["T"] as? Int ?: GetTimeout())
            .apply { SetTimeout(this) }

        (params["Check"] as? Int ?: GetCheck().swigValue())
            .apply { SetCheck(Check.swigToEnum(this)) }

        (params["ctlNum"] as? Int ?: GetCtlNum())
            .apply { SetCtlNum(this) }

        (params["orCat"] as? Int ?: GetOriginOrCat().swigValue())
            .apply { SetOriginOrCat(OrCat.swigToEnum(this)) }

        (params["orIdent"] as? String ?: GetOriginOrIdentAsString())
            ?.apply { SetOriginOrIdentFromString(this) }

        (params["Test"] as? Boolean ?: GetTest())
            .apply { SetTest(this) }
    }

    /**
     * Single-line summary of the command fields, used only in the log messages.
     */
    private fun ClientControlPoint.joinedToString(): String =
        "timeout=${GetTimeout()}, check=${GetCheck()}, ctlNum=${GetCtlNum()}," +
            " orCat=${GetOriginOrCat()}, orIdent=${GetOriginOrIdentAsString()}, test=${GetTest()}"

    /**
     * Copies into a TreeMap ordered by CASE_INSENSITIVE_ORDER, so keys differing only in case
     * collapse into one entry, and the value met last in the source map's iteration order wins.
     */
    private fun Map<String, Any>.caseInsensitive(): Map<String, Any> =
        sortedMapOf<String, Any>(String.CASE_INSENSITIVE_ORDER).apply { putAll(this@caseInsensitive) }

}
