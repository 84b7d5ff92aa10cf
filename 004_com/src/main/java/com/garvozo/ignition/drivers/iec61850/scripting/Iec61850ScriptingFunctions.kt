/*
 * Exposes IEC 61850 client operations to scripts under system.iec61850: listing, downloading and
 * uploading files on a device, and reading and issuing control commands. Every public call first
 * looks the device up by name and requires a live connection. A file transfer registers a listener
 * on the device's client event bus and suspends, while the blocking script call waits at most
 * 60,000 ms. Control calls copy a case-insensitive parameter map onto the matching
 * ClientControlPoint, stamp the current UTC time, then call Select, Operate or Cancel and throw on
 * any code other than Success.
 */
package com.garvozo.ignition.drivers.iec61850.scripting

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.script.hints.JythonElement
import com.garvozo.ignition.common.script.hints.NoHint
import com.garvozo.ignition.common.script.hints.ScriptArg
import com.garvozo.ignition.common.script.hints.SystemLibrary
import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import com.garvozo.ignition.drivers.iec61850.ktx.address
import com.weldarex.iec61850.Check
import com.weldarex.iec61850.ClientControlPoint
import com.weldarex.iec61850.ClientMMSErrorCode
import com.weldarex.iec61850.DateTime
import com.weldarex.iec61850.FileDirectoryInfo
import com.weldarex.iec61850.OrCat
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.TreeMap
import kotlin.coroutines.resume
import kotlin.io.path.createDirectory
import kotlin.io.path.exists
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@SystemLibrary(mountPath = "system.iec61850")
@Suppress("unused", "MemberVisibilityCanPrivate", "UNCHECKED_CAST")
class Iec61850ScriptingFunctions {

    companion object {
        /**
         * Runs once when the companion is first loaded, registering a bundle keyed by the simple
         * class name and located by the class name with dots turned into slashes, through this
         * class's loader.
         */
        init {
            BundleUtil.get().addBundle(
                Iec61850ScriptingFunctions::class.java.simpleName,
                Iec61850ScriptingFunctions::class.java.classLoader,
                Iec61850ScriptingFunctions::class.java.name.replace('.', '/')
            )
        }

        /**
         * Shared by all calls: file transfers log their initial result at debug level, and control
         * commands log their parameters and result at info level.
         */
        val LOGGER: Logger = LoggerFactory.getLogger(Iec61850ScriptingFunctions::class.java)
    }

    @JythonElement(docBundlePrefix = "Iec61850ScriptingFunctions")
    fun listFiles(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("remoteFilePath") remoteFilePath: String?
    ): List<String> {
        val device = getConnectedDeviceOrThrow(deviceName)
        val fileDirectoryInfos = ArrayList<FileDirectoryInfo>()
        // remoteFilePath is passed through unchanged, including null, and FileDirectory fills the
        // list in place.
        val result = device.client.FileDirectory(remoteFilePath, fileDirectoryInfos)
        if (result != ClientMMSErrorCode.Success) {
            throw Exception("list files failed: $result")
        }
        // Entries with a null name are dropped, so an empty directory or one with only unnamed
        // entries gives an empty list.
        return fileDirectoryInfos.mapNotNull { it.GetFileName() }
    }

    @JythonElement(docBundlePrefix = "Iec61850ScriptingFunctions")
    fun readFile(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("remoteFilePath") remoteFilePath: String,
        @ScriptArg("localFilePath") localFilePath: String
    ) {
        val device = getConnectedDeviceOrThrow(deviceName)
        // runBlocking holds the script thread until the task finishes; if 60,000 ms pass first,
        // withTimeout throws TimeoutCancellationException to the caller instead of the download
        // exception below.
        val result = runBlocking {
            withTimeout(
                60 * 1000,
                ReadFileTask(
                    this@Iec61850ScriptingFunctions,
                    device,
                    remoteFilePath,
                    localFilePath
                )
            )
        }
        if (result != ClientMMSErrorCode.Success) {
            throw Exception("download failed: $result")
        }
    }

    internal suspend fun readFileImpl(
        device: Iec61850Device,
        remoteFilePath: Path,
        localFilePath: Path,
    ): ClientMMSErrorCode {
        // The listener is handed the continuation and attached before DownloadFile starts, so any
        // event from the transfer finds it in place.
        return suspendCancellableCoroutine { cont ->

            val eventListener = FileDownloadListener(
                device,
                remoteFilePath,
                localFilePath,
                cont
            )
            device.clientEventBus.addClientEventListener(eventListener)

            // createDirectory makes only the last path level and fails if the parent is missing.
            if (!device.fileServicesDirectory.exists()) {
                device.fileServicesDirectory.createDirectory()
            }

            // Only the local file name goes to the library, so a localFilePath of /tmp/a/b.cfg
            // passes "b.cfg".
            val result = device.client.DownloadFile(remoteFilePath.toString(), localFilePath.fileName.toString())
            LOGGER.debug("readFile: initial result=$result")

            // On an immediate failure the listener is detached and the coroutine resumes with that
            // code at once; on Success it stays suspended until resumed through the continuation.
            if (result != ClientMMSErrorCode.Success) {
                device.clientEventBus.removeClientEventListener(eventListener)
                cont.resume(result)
            }
        }
    }

    @JythonElement(docBundlePrefix = "Iec61850ScriptingFunctions")
    fun writeFile(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("localFilePath") localFilePath: String,
        @ScriptArg("remoteFilePath") remoteFilePath: String
    ) {
        val device = getConnectedDeviceOrThrow(deviceName)
        // Same blocking and 60,000 ms timeout as readFile, but the thrown message says upload.
        val result = runBlocking {
            withTimeout(
                60 * 1000,
                WriteFileTask(
                    this@Iec61850ScriptingFunctions,
                    device,
                    localFilePath,
                    remoteFilePath
                )
            )
        }
        if (result != ClientMMSErrorCode.Success) {
            throw Exception("upload failed: $result")
        }
    }


    internal suspend fun writeFileImpl(
        device: Iec61850Device,
        localFilePath: Path,
        remoteFilePath: Path,
    ): ClientMMSErrorCode {
        // Mirrors readFileImpl: the listener with the continuation is attached first, and an
        // immediate failure detaches it and resumes with the error code.
        return suspendCancellableCoroutine { cont ->

            val eventListener = FileUploadListener(device, localFilePath, cont)
            device.clientEventBus.addClientEventListener(eventListener)

            if (!device.fileServicesDirectory.exists()) {
                device.fileServicesDirectory.createDirectory()
            }

            // Stage the local file in the file services directory before uploading it
            val tempFilePath = device.fileServicesDirectory.resolve(localFilePath.fileName)
            Files.copy(localFilePath, tempFilePath, StandardCopyOption.REPLACE_EXISTING)

            // Only the staged file's name is given as the source, while the remote path is passed
            // in full.
            val result = device.client.UploadFile(tempFilePath.fileName.toString(), remoteFilePath.toString())
            LOGGER.debug("writeFile: initial result=$result")

            if (result != ClientMMSErrorCode.Success) {
                device.clientEventBus.removeClientEventListener(eventListener)
                cont.resume(result)
            }
        }
    }



    @JythonElement(docBundlePrefix = "Iec61850ScriptingFunctions")
    fun getControlParams(@ScriptArg("deviceName") deviceName: String): List<Map<String, Any>> {
        val device = getConnectedDeviceOrThrow(deviceName)
        // Each control node is read from the device first, and the map is built from the control
        // point afterwards.
        return device.client.GetControls()
            .map { ccp ->
                device.client.ReadNodeBlocking(ccp.GetControlNode())

                mutableMapOf<String, Any>().also { params ->
                    params["name"] = ccp.GetControlNode().address
                    // Enum fields are returned as their integer swig values, which
                    // setFromParamsMap turns back into enums with swigToEnum.
                    params["ctlModel"] = ccp.GetCtlModel().swigValue()
                    params["T"] = ccp.GetTimeout()
                    params["Check"] = ccp.GetCheck().swigValue()
                    params["ctlNum"] = ccp.GetCtlNum()
                    params["orCat"] = ccp.GetOriginOrCat().swigValue()
                    params["orIdent"] = ccp.GetOriginOrIdentAsString()
                    params["Test"] = ccp.GetTest()
                }
            }
    }

    @JythonElement(docBundlePrefix = "Iec61850ScriptingFunctions")
    fun select(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("params") params: Map<String, Any>,
        @ScriptArg("controlValue") controlValue: Float
    ) {
        // Keys are matched regardless of case, so "NAME" or "ctlnum" work like "name" and
        // "ctlNum".
        selectImpl(deviceName, params.caseInsensitive(), controlValue)
    }

    @NoHint
    private fun selectImpl(
        deviceName: String,
        params: Map<String, Any>,
        controlValue: Float
    ) {
        val device = getConnectedDeviceOrThrow(deviceName)

        // A missing name, or one that is not a String, is rejected before any device access.
        val name = params["name"] as? String ?: throw Exception("params must contain control 'name' key")
        val ccp = getClientControlPointOrThrow(device, name)

        // The timestamp is set before the parameters are applied.
        ccp.SetTimeStamp(DateTime().apply { UTCNow() })
        ccp.setFromParamsMap(params)

        // The one float value is written to the control value for all point types.
        ccp.SetControlValue(controlValue, ClientControlPoint.ControlPointType.CtlVal_All)

        LOGGER.info("select params: ${ccp.joinedToString()}")
        val result = ccp.Select()
        LOGGER.info("select result: $result")
        if (result != ClientMMSErrorCode.Success) {
            throw Exception("select failed: $result")
        }
    }

    @JythonElement(docBundlePrefix = "Iec61850ScriptingFunctions")
    fun operate(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("params") params: Map<String, Any>,
        @ScriptArg("controlValue") controlValue: Float
    ) {
        // Same steps as select, with Operate as the final command.
        operateImpl(deviceName, params.caseInsensitive(), controlValue)
    }

    @NoHint
    private fun operateImpl(
        deviceName: String,
        params: Map<String, Any>,
        controlValue: Float
    ) {
        val device = getConnectedDeviceOrThrow(deviceName)

        val name = params["name"] as? String ?: throw Exception("params must contain control 'name' key")
        val ccp = getClientControlPointOrThrow(device, name)

        ccp.SetTimeStamp(DateTime().apply { UTCNow() })
        ccp.setFromParamsMap(params)

        ccp.SetControlValue(controlValue, ClientControlPoint.ControlPointType.CtlVal_All)

        LOGGER.info("operate params: ${ccp.joinedToString()}")
        val result = ccp.Operate()
        LOGGER.info("operate result: $result")
        if (result != ClientMMSErrorCode.Success) {
            throw Exception("operate failed: $result")
        }
    }

    @JythonElement(docBundlePrefix = "Iec61850ScriptingFunctions")
    fun cancel(
        @ScriptArg("deviceName") deviceName: String,
        @ScriptArg("params") params: Map<String, Any>,
    ) {
        // Unlike select and operate, cancel sets no control value.
        cancelImpl(deviceName, params.caseInsensitive())
    }

    @NoHint
    private fun cancelImpl(
        deviceName: String,
        params: Map<String, Any>,
    ) {
        val device = getConnectedDeviceOrThrow(deviceName)

        val name = params["name"] as? String ?: throw Exception("params must contain control 'name' key")
        val ccp = getClientControlPointOrThrow(device, name)

        ccp.SetTimeStamp(DateTime().apply { UTCNow() })
        ccp.setFromParamsMap(params)

        LOGGER.info("cancel params: ${ccp.joinedToString()}")
        val result = ccp.Cancel()
        LOGGER.info("cancel result: $result")
        if (result != ClientMMSErrorCode.Success) {
            throw Exception("cancel failed: $result")
        }
    }

    private fun getConnectedDeviceOrThrow(deviceName: String): Iec61850Device {
        // INSTANCES is the name-keyed registry of devices; a known name whose connection is not
        // alive and ready still fails.
        val device = Iec61850Device.INSTANCES[deviceName] ?: throw Exception("device not found: $deviceName")
        if (!device.client.IsConnectionAliveAndReady()) {
            throw Exception("device not connected: $deviceName")
        }
        return device
    }

    private fun getClientControlPointOrThrow(device: Iec61850Device, controlName: String): ClientControlPoint {
        // Scans the controls in order and takes the first whose node address equals the name, so
        // among duplicate addresses the first wins.
        return device.client.GetControls()
            .firstOrNull { it.GetControlNode().address == controlName }
            ?: throw Exception("control not found: $controlName")
    }

    /**
     * Each key falls back to the point's current value when it is missing or of another type; for
     * example {"T": 5000} sets the timeout to 5000, but {"T": 5000.0} leaves it unchanged because
     * a Double is not an Int.
     */
    private fun ClientControlPoint.setFromParamsMap(params: Map<String, Any>) {
        this.SetTimeout(params["T"] as? Int ?: this.GetTimeout())
        this.SetCheck(Check.swigToEnum(params["Check"] as? Int ?: this.GetCheck().swigValue()))
        this.SetCtlNum(params["ctlNum"] as? Int ?: this.GetCtlNum())
        this.SetOriginOrCat(OrCat.swigToEnum(params["orCat"] as? Int ?: this.GetOriginOrCat().swigValue()))
        (params["orIdent"] as? String ?: this.GetOriginOrIdentAsString())?.let(this::SetOriginOrIdentFromString)
        // Test must be a Boolean to take effect.
        this.SetTest(params["Test"] as? Boolean ?: this.GetTest())
    }

    private fun ClientControlPoint.joinedToString(): String {
        // Enums print by their names here rather than the integer values used in the params map.
        return "timeout=${GetTimeout()}, " +
                "check=${GetCheck()}, " +
                "ctlNum=${GetCtlNum()}, " +
                "orCat=${GetOriginOrCat()}, " +
                "orIdent=${GetOriginOrIdentAsString()}, " +
                "test=${GetTest()}"
    }

    /**
     * When two keys differ only in case, the value put later replaces the earlier one under the
     * key first inserted.
     */
    private fun Map<String, Any>.caseInsensitive(): Map<String, Any> {
        return TreeMap<String, Any>(String.CASE_INSENSITIVE_ORDER).apply { putAll(this@caseInsensitive) }
    }

}
