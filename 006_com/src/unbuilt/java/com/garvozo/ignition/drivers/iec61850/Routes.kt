package com.garvozo.ignition.drivers.iec61850

import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.gson.reflect.TypeToken
import com.garvozo.ignition.gateway.dataroutes.HttpMethod
import com.garvozo.ignition.gateway.dataroutes.RequestContext
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.weldarex.iec61850.Client
import com.weldarex.iec61850.IEDConfigInfoArray
import java.io.IOException
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import javax.servlet.http.HttpServletResponse
import fenmevik.dataset.SQuery

/**
 * IedInfo is read through IedGsonAdapter instead of default reflection-based field mapping.
 */
private val GSON = GsonBuilder()
    .registerTypeAdapter(IedInfo::class.java, IedGsonAdapter())
    .create()

// Map to keep track of SCD temp configuration files
// between a call to the /parse and /upload endpoints
private val tempFilePaths = ConcurrentHashMap<String, Path>()

fun mount61850Routes(routeGroup: RouteGroup) {

    // Both routes need config-section access, and the :device segment is the key that pairs a
    // parse with the following upload.
    routeGroup.newRoute("/61850/:device/parse")
        .method(HttpMethod.POST)
        .type("application/json")
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .handler(::parseSCDFile)
        .mount()

    routeGroup.newRoute("/61850/:device/upload")
        .method(HttpMethod.POST)
        .type("application/json")
        .restrict(WicketAccessControl.CONFIG_SECTION)
        .handler(::saveSCDConfiguration)
        .mount()
}


/**
 * When a new SCD file is uploaded, all available IED's are returned to the client
 * so the user can pick the one they want in the UI.
 */
private fun parseSCDFile(ctx: RequestContext, response: HttpServletResponse): JsonObject {
    // The request body is written to a temp file because GetIEDConfigInfoFromSCL takes a path, and
    // the same file is copied into the device directory when the configuration is saved.
    val tempFilePath = Files.createTempFile("iec61850_upload", ".scd")
    Files.copy(ctx.request.inputStream, tempFilePath, StandardCopyOption.REPLACE_EXISTING)

    val iedConfigInfoArray = IEDConfigInfoArray.makeNewIEDConfigInfoArray()
    val scdFilePath = tempFilePath.toAbsolutePath().toString()

    // The temp path is recorded only when parsing succeeds; on failure nothing is stored, so a
    // following upload call returns the "No temp file found" response.
    if (Client.GetIEDConfigInfoFromSCL(scdFilePath, iedConfigInfoArray)) {
        return JsonObject().also { resp ->
            resp.add("success", JsonPrimitive(true))
            resp.add("ieds", JsonArray().also{
                // The loop variable is converted with toInt() because getAt takes an Int.
                for (i in 0 until iedConfigInfoArray.size) {
                    val iedConfigInfo = iedConfigInfoArray.getAt(i.toInt())
                    it.add (
                        JsonObject().also { ied ->
                            ied.addProperty("iedName", iedConfigInfo.GetIEDName());
                            ied.addProperty("accessPoint", iedConfigInfo.GetAccessPoint());
                            ied.addProperty("subNetworkName", iedConfigInfo.GetSubNetworkName());
                        }
                    )
                }
            })
        }.also {
            val deviceName = ctx.getParameter("device")
            // A later parse for the same device replaces this entry, so only the most recent
            // upload can be saved; the earlier temp file is no longer tracked here.
            tempFilePaths[deviceName] = tempFilePath
        }
    } else {
        return JsonObject().also { resp ->
            resp.add("success", JsonPrimitive(false))
        }
    }
}

/**
 * When a user clicks Save on the scd configuration page, this
 * endpoint is called to save the information entered in the form
 * to the IED database record, and save the SCD file.
 */
private fun saveSCDConfiguration(ctx: RequestContext, response: HttpServletResponse): JsonObject {
    val iedName = object : TypeToken<IedInfo>() {}.type
    val iedInfo = GSON.fromJson<IedInfo>(InputStreamReader(ctx.request.inputStream), iedName)
    val deviceName = ctx.getParameter("device")

    // get the path to the temp SCD file
    val scdTempFile = tempFilePaths.remove(deviceName)
        ?: return JsonObject().also {
            it.add("success", JsonPrimitive(false))
            it.add("message", JsonPrimitive("No temp file found for device '$deviceName'"))
        }

    try {
        val pi = ctx.gatewayContext.persistenceInterface
        // The cast to DeviceSettingsRecord is non-nullable, so an unknown device name throws here;
        // only IOException is caught below.
        val deviceSettingsRecord = pi.queryOne(
            SQuery(DeviceSettingsRecord.META)
                .eq(DeviceSettingsRecord.NAME, deviceName)
        ) as DeviceSettingsRecord

        val deviceSettingsRecordId = deviceSettingsRecord.id
        val iecSettings =
            pi.queryOne(
                SQuery(Iec61850DeviceSettings.META)
                    .eq(Iec61850DeviceSettings.DEVICE_SETTINGS_ID, deviceSettingsRecordId)
            ) as Iec61850DeviceSettings?
        iecSettings?.apply {
            useScdFile = true
            this.iedName = iedInfo.iedName
            this.accessPointName = iedInfo.accessPoint
        }

        val deviceDir = OpcUaModule.getDevicesDir().toPath().resolve(deviceName)
        // create the scd directory if it doesn't exist
        deviceDir.toFile().mkdir()

        val scdFile = deviceDir.resolve("model.scd").toAbsolutePath()
        // The SCD file is copied before the settings are saved; an IOException here returns an
        // error and leaves the stored settings unchanged.
        Files.copy(scdTempFile, scdFile, StandardCopyOption.REPLACE_EXISTING)

        // save the IED configuration to the database
        pi.save(iecSettings)

        // if a user changes information about a device here, then we need to let the
        // pi know so that the UI will update
        pi.notifyRecordUpdated(deviceSettingsRecord)

        // The Wicket session is optional, so the message is shown only when one is present; the
        // JSON result is returned either way.
        WicketAccessControl.getWicketSession(ctx).ifPresent { r ->  // There may not be a WicketSession.
            r.info("SCD Configuration Saved Successfully")
        }

        return JsonObject().also {
            it.add("success", JsonPrimitive(true))
        }

    } catch (e: IOException) {
        return JsonObject().also {
            it.add("success", JsonPrimitive(false))
            it.add("message", JsonPrimitive(e.message))
        }
    }
}
