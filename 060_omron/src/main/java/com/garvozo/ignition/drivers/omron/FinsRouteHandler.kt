/*
 * Serves HTTP routes for a FINS driver's tag list. The parse route turns an uploaded tag file into
 * JSON. The import route writes a JSON tag array into the device's tags.csv, and the export route
 * returns that CSV as JSON or as a download. Each handler builds a FinsRouteResult, which respond
 * or respondWithUserMessage copies onto the response status, content type and headers before
 * returning its data as the body. csvFile finds or creates the per-device tags.csv that import
 * writes and export reads, and import then copies that file into the device resource.
 */
package com.garvozo.ignition.drivers.omron

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.garvozo.ignition.drivers.omron.fins.FinsDevice
import com.garvozo.ignition.drivers.omron.fins.util.tags.Tag
import com.garvozo.ignition.drivers.omron.fins.util.tags.TagCsvParser
import com.garvozo.ignition.drivers.omron.fins.util.tags.TagCsvSerializer
import com.garvozo.ignition.drivers.omron.fins.util.tags.TagTsvParser
import com.garvozo.ignition.drivers.omron.fins.util.tags.TagXmlParser
import com.garvozo.ignition.gateway.dataroutes.HttpMethod
import com.garvozo.ignition.gateway.dataroutes.RequestContext
import com.garvozo.ignition.gateway.dataroutes.PermissionType
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.RouteHandler
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import java.io.File
import java.io.IOException
import java.io.Reader

object FinsRouteHandler {
    /**
     * One Gson instance serves every route, both to serialize tag lists and to read imported
     * arrays.
     */
    val gson = Gson()

    private const val DEVICE_NAME = "deviceName"
    private const val FILE_TYPE = "fileType"
    val log = OmronModuleHook.getLogger("FinsRoutes")

    fun mountRoutes(routes: RouteGroup) {
        routes.newRoute("/fins/parse")
            .method(HttpMethod.POST)
            .type("application/json")
            .nocache()
            .handler(parse())
            .requirePermission(PermissionType.WRITE)
            .mount()

        routes.newRoute("/fins/:$DEVICE_NAME/import")
            .method(HttpMethod.POST)
            .type("application/json")
            .nocache()
            .handler(import())
            .requirePermission(PermissionType.WRITE)
            .mount()

        routes.newRoute("/fins/:$DEVICE_NAME/export/:$FILE_TYPE")
            .method(HttpMethod.GET)
            .nocache()
            .handler(export())
            .requirePermission(PermissionType.READ)
            .mount()
    }

    /**
     * Formats are tried in the order XML, TSV, CSV, and the first one that yields a non-empty list
     * wins. A body that throws or gives no tags under one format falls through to the next, and
     * after three failures the answer is UnableToParse with status 500.
     */
    private fun parse() = respond { request ->
        val data = request.readBody()
        val tags = maybeParse(data, "xml")
            ?: maybeParse(data, "tsv")
            ?: maybeParse(data, "csv")
            ?: run {
                log.error("Unable to parse body")
                return@respond FinsRouteResult.UnableToParse
            }

        val s = gson.toJson(tags)
        FinsRouteResult.Success(s)
    }


    /**
     * Returns null for an unknown type, for a parser that throws and for an empty result alike, so
     * a caller cannot tell these cases apart.
     */
    internal fun maybeParse(data: String, type: String): List<Tag>? {
        return try {
            parserFor(type)?.invoke(data.reader())?.takeIf { it.isNotEmpty() }
        } catch (ignored: Exception) {
            null
        }
    }

    internal fun parserFor(type: String): ((Reader) -> List<Tag>)? {
        // Matching ignores case, so "CSV" and "csv" pick the same parser.
        return when (type.lowercase()) {
            "csv" -> TagCsvParser::parse
            "tsv" -> TagTsvParser::parse
            "xml" -> TagXmlParser::parse
            else -> null
        }
    }

    internal fun csvFile(deviceName: String): File {
        // The double-bang throws NullPointerException when no FinsDevice is registered under the
        // name or it has no folder path.
        val deviceDir = FinsDevice.INSTANCES[deviceName]?.context?.deviceFolderPath?.toFile()!!
        if (!deviceDir.exists()) {
            deviceDir.mkdirs()
        }
        return deviceDir.toPath()
            .resolve("tags.csv")
            .toFile()
            .apply {
                // Creating an empty file here means export and import can always open the path.
                if (!exists()) {
                    createNewFile()
                }
            }
    }

    private fun export() = respond { request ->
        val file = csvFile(request.getDeviceName())
        // The type is lowercased, so "JSON" works. Any other value answers 400 with the accepted
        // list.
        when (request.getFileType().lowercase()) {
            "json" -> {
                val tags = parserFor("csv")!!.invoke(file.reader())
                val json = gson.toJson(tags)
                FinsRouteResult.Success(json, "application/json")
            }
            "csv" -> {
                val cleanName = request.getDeviceName().replace(" ", "_")
                FinsRouteResult.Success(file.readText(), "text/csv",
                    mapOf("Content-Disposition" to "attachment;filename=${cleanName}_tags.csv")
                )
            }
            else -> {
                FinsRouteResult.BadFileType("json, csv")
            }
        }
    }

    private fun import() = respondWithUserMessage { request ->
        val data = request.readBody()
        val tags: Array<Tag> = try {
            // The type token makes Gson read the body as an Array of Tag. Only IOException and
            // JsonParseException map to UnableToParse, and other exceptions propagate.
            gson.fromJson(data, TagArrayTypeToken().type)
        } catch (exception: IOException) {
            log.error("Unable to parse csv", exception)
            return@respondWithUserMessage FinsRouteResult.UnableToParse
        } catch (exception: JsonParseException) {
            log.error("Unable to parse csv", exception)
            return@respondWithUserMessage FinsRouteResult.UnableToParse
        }

        try {
            val file = csvFile(request.getDeviceName())
            // outputStream truncates the file, so the serialized tags replace the whole list. use
            // closes and flushes the writer before the resource step reads the bytes back.
            file.outputStream().writer().use {
                TagCsvSerializer.serialize(tags, it)
            }
        } catch (exception: IOException) {
            log.error("Unable to save csv", exception)
            return@respondWithUserMessage FinsRouteResult.UnableToWrite
        }
        // Storing the CSV in the device's resource as well happens only after the file is written,
        // so the device that the resource change restarts loads the new tags.
        OpcUaModule.server.deviceManager.apply {
            // join blocks the request until the resource modification has finished, so the success
            // message is sent only afterwards.
            val resource = getDeviceResource(request.getDeviceName())!!
            deviceConfigResourceHandler.modify(resource.name(), resource.config(), null) {
                // csvFile resolves the same path again, so these are the bytes just written.
                it.putData("tags.csv", csvFile(request.getDeviceName()).readBytes())
            }.join()
        }
        FinsRouteResult.Success( "Successfully saved tag address configuration for  '${request.getDeviceName()}'")
    }


    private fun respondWithUserMessage(process: (RequestContext) -> FinsRouteResult) = RouteHandler { request, response ->
        val result = process(request)

        response.status = result.status
        result.type?.let(response::setContentType)
        result.headers.forEach(response::setHeader)
        // A status of 200 also posts the result text as an info message on the caller's Wicket
        // session, where the request has one (the gateway's web UI keeps none).
        if(result.status == 200) {
            WicketAccessControl.getWicketSession(request).ifPresent { it.info(result.data) }
        }
        result.data
    }

    /**
     * Same as respondWithUserMessage but without the session message; parse and export use it.
     */
    private fun respond(process: (RequestContext) -> FinsRouteResult) = RouteHandler { request, response ->
        val result = process(request)

        response.status = result.status
        result.type?.let(response::setContentType)
        result.headers.forEach(response::setHeader)
        result.data
    }

    /**
     * Errors carry 500 or 400 and Success carries 200. A null type leaves the response content
     * type unset, and headers default to none.
     */
    sealed class FinsRouteResult (val data: String, val status: Int, val type: String? = null, val headers: Map<String, String> = emptyMap()) {
        object UnableToParse : FinsRouteResult("Unable to parse.", 500)
        object UnableToWrite : FinsRouteResult("Unable to write to disk.", 500)
        class BadFileType(acceptedTypes: String) : FinsRouteResult("Bad file type. Accepts $acceptedTypes.", 400)
        class Success(data: String, type: String? = null, headers: Map<String, String> = emptyMap()) : FinsRouteResult(data, 200, type, headers)
    }

    /**
     * The route path always declares this parameter, so the assertion throws only if the context
     * lacks it.
     */
    internal fun RequestContext.getDeviceName() = getParameter(DEVICE_NAME)!!

    internal fun RequestContext.getFileType() = getParameter(FILE_TYPE)!!
}
