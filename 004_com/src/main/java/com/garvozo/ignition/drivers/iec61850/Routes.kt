/*
 * Exposes two POST routes that load an SCL/SCD file for an IEC 61850 device in two steps. The
 * parse route saves the request body to a temporary file and asks the native client to list the
 * IEDs it describes. It returns their names, access points and subnetworks as JSON, and remembers
 * the file path for that device. The upload route takes the chosen IED as JSON, claims that
 * remembered path, writes the IED into the device's settings and attaches the file's bytes to the
 * config. Parse must precede upload for the same device id, and tempFilePaths is the only state
 * the two share.
 */
package com.garvozo.ignition.drivers.iec61850

import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.gson.reflect.TypeToken
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.dataroutes.HttpMethod
import com.garvozo.ignition.gateway.dataroutes.PermissionType
import com.garvozo.ignition.gateway.dataroutes.RequestContext
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.weldarex.iec61850.Client
import com.weldarex.iec61850.IEDConfigInfo
import com.weldarex.iec61850.IEDConfigInfoArray
import jakarta.servlet.http.HttpServletResponse
import java.io.IOException
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap

// Configure Gson with your adapter
private val GSON = GsonBuilder()
    .registerTypeAdapter(IedInfo::class.java, IedGsonAdapter())
    .create()

/**
 * Both routes need WRITE permission, and each uses the :device path segment as its key into
 * tempFilePaths, so parse and upload must be called with the same id.
 */
fun mount61850Routes(routeGroup: RouteGroup) {

    routeGroup.newRoute("/61850/:device/parse")
        .method(HttpMethod.POST)
        .type("application/json")
        .requirePermission(PermissionType.WRITE)
        .handler(::parseSCDFile)
        .mount()

    routeGroup.newRoute("/61850/:device/upload")
        .method(HttpMethod.POST)
        .type("application/json")
        .requirePermission(PermissionType.WRITE)
        .handler(::saveSCDConfiguration)
        .mount()
}


// Temporary storage keyed by deviceId — stores the SCD Path waiting for configuration
private val tempFilePaths = ConcurrentHashMap<String, Path>()


/**
 * The whole body is copied to disk first because GetIEDConfigInfoFromSCL reads from a file path.
 * When that call fails, nothing is recorded for the device and only success false comes back.
 */
private fun parseSCDFile(ctx: RequestContext, response: HttpServletResponse): JsonObject {
    val tempFilePath = Files.createTempFile(
        "iec61850_upload",
        ".scd",
    )
    Files.copy(
        ctx.request.inputStream,
        tempFilePath,
        StandardCopyOption.REPLACE_EXISTING
    )
    val result: IEDConfigInfoArray = IEDConfigInfoArray.makeNewIEDConfigInfoArray()
    val success: Boolean = Client.GetIEDConfigInfoFromSCL(tempFilePath.toAbsolutePath().toString(), result)
     if (success) {
         val resultObj = JsonObject()
         resultObj.add("success", JsonPrimitive(true))
         // The loop indices are Long because result.size is Long, and each one is narrowed to Int
         // for getAt.
         val iedsArray = JsonArray()
         (0 until result.size).forEach { i : Long ->
             var iedConfig: IEDConfigInfo = result.getAt(i.toInt())
             var iedObj = JsonObject()
             iedObj.addProperty("iedName", iedConfig.GetIEDName())
             iedObj.addProperty("accessPoint", iedConfig.GetAccessPoint())
             iedObj.addProperty("subNetworkName", iedConfig.GetSubNetworkName())
             iedsArray.add(iedObj)
             }
         resultObj.add("ieds", iedsArray)
         // A second parse for the same device replaces the earlier path, so upload always uses the
         // most recently parsed file.
         val deviceId = ctx.getParameter("device")!!
         // Store temp file path keyed by device ID so configure route can use it
         tempFilePaths[deviceId] = tempFilePath
         return resultObj
        }
    else {
        val errorObj = JsonObject()
        errorObj.add("success", JsonPrimitive(false))
        return errorObj
        }

}


/**
 * The body is read through GSON, so IedGsonAdapter decides how the JSON maps onto IedInfo. The
 * path is removed from the map before any other work. A repeated upload without a fresh parse
 * therefore gets the "No temp file" error, even when the first upload failed later on.
 */
private fun saveSCDConfiguration(ctx: RequestContext, response: HttpServletResponse): JsonObject {
    val iedInfoToken = object : TypeToken<IedInfo>() {}.type
    var iedInfo = GSON.fromJson<IedInfo>(InputStreamReader(ctx.request.inputStream), iedInfoToken)
    val deviceId = ctx.getParameter("device")!!
    val scdTempFile = tempFilePaths.remove(deviceId)
    if (scdTempFile == null) {
        val errorObj = JsonObject()
        errorObj.add("success", JsonPrimitive(false))
        errorObj.add("message", JsonPrimitive("No temp file found for device '$deviceId'"))
        return errorObj
    }

    try {
        // A missing device throws into the catch below, so the client receives success false with
        // "Device not found".
        val deviceResource = OpcUaModule.server.deviceManager.getDeviceResource(deviceId) ?: throw IOException ("Device not found")
        var opcUaSettings = deviceResource.config()
        var currentDeviceConfig: Iec61850DeviceConfig =
            opcUaSettings.settings().map { it as? Iec61850DeviceConfig }.get()

        // Only the flag, IED name and access point change; the other SCD settings are kept
        val currentScd = currentDeviceConfig.scd
        // copy takes positional arguments in primary-constructor order. The first sets the flag to
        // true, the second and third are passed through unchanged, and the fourth and fifth carry
        // the chosen IED name and access point.
        var updatedDeviceConfig = currentDeviceConfig.copy( scd =
            currentScd.copy(
                true,
                currentScd.component2(),
                currentScd.component3(),
                iedInfo.iedName,
                iedInfo.accessPoint,
            )
        )

        // The new config keeps the existing profile, and the builder lambda stores the raw SCD
        // file bytes under "model.scd" alongside it.
        OpcUaModule.server.deviceManager.deviceConfigResourceHandler.modify(
            deviceId,
            ExtensionPointConfig(opcUaSettings.profile(), updatedDeviceConfig),
            null,
            { builder ->
                 builder.putData("model.scd", Files.readAllBytes(scdTempFile))
            }
        )

        val successObj = JsonObject()
        successObj.add("success", JsonPrimitive(true))
        return successObj
    }catch (e: Exception) {
        val errorObj = JsonObject()
        errorObj.add("success", JsonPrimitive(false))
        errorObj.add("message", JsonPrimitive(e.message))
        return errorObj
    }

}
