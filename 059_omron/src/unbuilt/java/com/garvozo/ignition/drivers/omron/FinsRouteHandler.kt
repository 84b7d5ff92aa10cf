/*
 * Serves three gateway HTTP routes for a FINS device's tag address configuration: parsing uploaded
 * tag text, importing a JSON tag list into the device's tags.csv, and exporting that file as CSV
 * or JSON. Each route requires config-section access. Handlers come from respond or
 * respondWithUserMessage, which run a RequestContext lambda that yields a FinsRouteResult and copy
 * its status, content type and headers onto the response. csvFile links import and export to one
 * file per device. Import writes that file first and then notifies persistence that the device's
 * settings record was updated.
 */
package com.garvozo.ignition.drivers.omron

import com.google.gson.Gson
import com.garvozo.ignition.drivers.omron.fins.FinsDevice
import com.garvozo.ignition.drivers.omron.fins.util.tags.Tag
import com.garvozo.ignition.drivers.omron.fins.util.tags.TagCsvParser
import com.garvozo.ignition.drivers.omron.fins.util.tags.TagCsvSerializer
import com.garvozo.ignition.drivers.omron.fins.util.tags.TagTsvParser
import com.garvozo.ignition.drivers.omron.fins.util.tags.TagXmlParser
import com.garvozo.ignition.gateway.dataroutes.HttpMethod
import com.garvozo.ignition.gateway.dataroutes.RequestContext
import com.garvozo.ignition.gateway.dataroutes.RouteAccessControl
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.RouteHandler
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import java.io.File
import java.io.IOException
import java.io.Reader
import fenmevik.dataset.SQuery

object FinsRouteHandler {
    private const val DEVICE_NAME = "deviceName"
    private const val FILE_TYPE = "fileType"

    internal val gson = Gson()
    val log = OmronModuleHook.getLogger("FinsRoutes")

    fun mountRoutes(routes: RouteGroup) {
        routes.newRoute("/fins/parse")
            .method(HttpMethod.POST)
            .type("application/json")
            .nocache()
            .handler(parse())
            .restrict(
                RouteAccessControl.requireAll(
                    WicketAccessControl.CONFIG_SECTION
                )
            ).mount()

        // ":deviceName" and ":fileType" are path parameters, and the handlers read them through
        // the extension properties declared further down.
        routes.newRoute("/fins/:deviceName/import")
            .method(HttpMethod.POST)
            .type("application/json")
            .nocache()
            .handler(import())
            .restrict(
                RouteAccessControl.requireAll(
                    WicketAccessControl.CONFIG_SECTION
                )
            ).mount()

        routes.newRoute("/fins/:deviceName/export/:fileType")
            .method(HttpMethod.GET)
            .nocache()
            .handler(export())
            .restrict(
                RouteAccessControl.requireAll(
                    WicketAccessControl.CONFIG_SECTION
                )
            ).mount()
    }

    private fun parse() = respond(FinsRouteHandlerParseClosure)

    /**
     * Every failure yields the same null: an unknown type, a parser exception, or an empty tag
     * list. For example, type "json" has no parser in parserFor, so the result is null.
     */
    internal fun maybeParse(data: String, type: String): List<Tag>? {
        return try {
            parserFor(type)?.invoke(data.reader())
                ?.takeIf { it.isNotEmpty() }
        } catch (ignored: Exception) {
            null
        }
    }

    internal fun parserFor(type: String): ((Reader) -> List<Tag>)? {
        // Matching ignores case, so "CSV" and "csv" choose the same parser. Any other type returns
        // null.
        return when (type.lowercase()) {
            "xml" -> FinsRouteHandlerParserForClosure(TagXmlParser)
            "csv" -> FinsRouteHandlerParserForClosure2(TagCsvParser)
            "tsv" -> FinsRouteHandlerParserForClosure3(TagTsvParser)
            else -> null
        }
    }

    internal fun csvFile(deviceName: String): File {
        // The device must be registered in INSTANCES under this name and have a folder path.
        // Otherwise the !! below throws a NullPointerException.
        val device = FinsDevice.INSTANCES[deviceName]
        return device?.context
            ?.deviceFolderPath
            ?.toFile()!!
            .also {
                // The folder is created first so that createNewFile below has a parent directory.
                if (!it.exists()) {
                    it.mkdirs()
                }
            }
            .toPath()
            .resolve("tags.csv")
            .toFile()
            .also {
                // An empty tags.csv is created if none exists, so export returns empty content
                // rather than failing on a missing file.
                if (!it.exists()) {
                    it.createNewFile()
                }
            }
    }

    private fun export() = respond {
        val file = csvFile(deviceName)

        // The type is matched case-insensitively, and anything other than json or csv gets a 400.
        when (fileType.lowercase()) {
            "json" -> {
                // JSON export parses the stored CSV again with the csv parser and serializes the
                // tags with Gson. The !! holds because "csv" is always mapped in parserFor.
                val parser = parserFor("csv")!!
                val tags = parser.invoke(file.inputStream().reader())
                FinsRouteResult.Success(
                    gson.toJson(tags),
                    "application/json"
                )
            }
            "csv" -> {
                FinsRouteResult.Success(
                    file.readText(),
                    "text/csv",
                    mapOf("Content-Disposition" to "attachment;filename=${deviceName.replace(" ", "_")}_tags.csv")
                )
            }
            else -> {
                FinsRouteResult.BadFileType("json, csv")
            }
        }
    }

    private fun import() = respondWithUserMessage {
        // The body is a JSON array of tags. It is converted to CSV, not stored as sent.
        val string = readBody()
        val tags: Array<Tag>? = try {
            val type = TagArrayTypeToken().type
            gson.fromJson(string, type)
        } catch (e: IOException) {
            log.error("Unable to parse csv", e)
            // The labelled return leaves the lambda early, so nothing is written.
            return@respondWithUserMessage FinsRouteResult.UnableToParse
        }
        try {
            // Opening the writer replaces the existing tags.csv, and use closes it even if
            // serialization throws.
            csvFile(deviceName).writer().use { writer -> TagCsvSerializer.serialize(tags!!, writer) }
        } catch (e: IOException) {
            log.error("Unable to save csv", e)
            return@respondWithUserMessage FinsRouteResult.UnableToWrite
        }

        // The settings record is found by device name after the file is saved, and persistence is
        // notified that it was updated.
        val deviceSettings = gatewayContext.persistenceInterface.queryOne(SQuery(DeviceSettingsRecord.META)
            .eq(DeviceSettingsRecord.NAME, deviceName))
        gatewayContext.persistenceInterface.notifyRecordUpdated(deviceSettings)

        FinsRouteResult.Success(String.format("Successfully saved tag address configuration for  '%s'", deviceName))
    }

    internal val RequestContext.deviceName get() = getParameter(DEVICE_NAME)
    internal val RequestContext.fileType get() = getParameter(FILE_TYPE)

    // Like respond, but shows a successful result's message in the user's session instead of returning it
    private fun respondWithUserMessage(
        process: RequestContext.() -> FinsRouteResult
    ) = RouteHandler { request, response ->
        request.process().let { result ->
            response.status = result.status
            result.type?.let { response.contentType = it }
            result.headers.forEach(response::setHeader)
            result.data
            // Only a 200 result is shown as an info message in the Wicket session. Failures only
            // set the response status.
            if (result.status == 200) {
                WicketAccessControl.getWicketSession(request).get().info(result.data)
            }
        }
    }

    private fun respond(
        process: RequestContext.() -> FinsRouteResult
    ) = RouteHandler { request, response ->
        request.process().let { result ->
            response.status = result.status
            result.type?.let { response.contentType = it }
            result.headers.forEach(response::setHeader)
            result.data
        }
    }

    /**
     * data is the body or message text and status is the HTTP code. A null type leaves the
     * response content type unchanged.
     */
    sealed class FinsRouteResult(
        val data: String,
        val status: Int,
        val type: String? = null,
        val headers: Map<String, String> = emptyMap()
    ) {
        object UnableToParse : FinsRouteResult("Unable to parse.", 500)
        object UnableToWrite : FinsRouteResult("Unable to write to disk.", 500)
        class BadFileType(acceptedTypes: String) : FinsRouteResult("Bad file type. Accepts $acceptedTypes.", 400)
        /**
         * Success always carries status 200 and lets the caller set the type and headers.
         */
        class Success(data: String, type: String? = null, headers: Map<String, String> = emptyMap()) : FinsRouteResult(data, 200, type, headers)
    }
}
