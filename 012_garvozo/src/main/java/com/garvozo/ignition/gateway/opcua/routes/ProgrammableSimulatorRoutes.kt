/*
 * Registers four HTTP routes for a programmable device simulator: one parses an uploaded CSV
 * program into JSON, one imports a JSON program into a device, and two export a device's stored
 * program as JSON or CSV. A device's program is kept as CSV text under the instructions.csv data
 * key of its resource. Import runs validateProgram, converts the JSON to CSV with
 * SimulationCsvUtils.toCsv, and writes that text. Export reads the same text back and either
 * returns it as is or parses it with fromCsv and flattens it. Handlers report failures by setting
 * the response status, returning a message string and logging at debug level.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.CaseInsensitiveEnumAdapterFactory
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.gson.reflect.TypeToken
import com.garvozo.ignition.common.jsonschema.JsonType
import com.garvozo.ignition.gateway.dataroutes.HttpMethod
import com.garvozo.ignition.gateway.dataroutes.PermissionType
import com.garvozo.ignition.gateway.dataroutes.RequestContext
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.csv.SimulationCsvUtils
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource.SimulatedValueSourceFactory
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource.ValueSourceUtil
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.web.FlatProgramObject

import jakarta.servlet.http.HttpServletResponse

import java.util.concurrent.TimeUnit

import org.eclipse.milo.opcua.stack.core.OpcUaDataType
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val LOGGER: Logger = LoggerFactory.getLogger("programmable-simulator-routes")
/**
 * Shared by every handler for both reading request JSON and writing response JSON.
 */
private val GSON = GsonBuilder()
    .registerTypeAdapterFactory(CaseInsensitiveEnumAdapterFactory())
    .create()

private const val DEVICE_NAME = "deviceName"
private const val INSTRUCTIONS_CSV = "instructions.csv"
const val SIMULATOR_ROUTES_TAG = "device-simulator"
private const val MAX_ERRORS = 10

/**
 * Every route is marked internal and tagged SIMULATOR_ROUTES_TAG. Parse and import require WRITE
 * permission, and the two exports require READ.
 */
fun mountProgrammableSimulatorRoutes(routes: RouteGroup) {
    routes.newRoute("/simulator/parse")
        .method(HttpMethod.POST)
        .acceptedTypes("text/csv")
        .type("application/json")
        .nocache()
        .handler(::parseSimulator)
        .requirePermission(PermissionType.WRITE)
        .openApi { api ->
            api.internal()
                .tag(SIMULATOR_ROUTES_TAG)
                .summary("Parse Simulator CSV")
                .description("Parse a Device Simulator CSV file and return as JSON.")
                .response(200, "Successfully parsed Simulator CSV as JSON.", "application/json",
                    SchemaUtil.builder()
                        .type(JsonType.ARRAY)
                        .items {
                            it.type(JsonType.OBJECT).copy(SchemaUtil.fromType(FlatProgramObject::class.java)) }
                        .build()
                )
                .response(400, "Invalid request body.")
                .response(500, "Error parsing Simulator CSV.")
        }
        .mount()

    // The ':deviceName' segment is the value the handlers read through getParameter(DEVICE_NAME).
    routes.newRoute("/simulator/:deviceName/import")
        .method(HttpMethod.POST)
        .acceptedTypes("application/json")
        .type("text/plain")
        .nocache()
        .handler(::importConfig)
        .requirePermission(PermissionType.WRITE)
        .openApi { api ->
            api.internal()
                .tag(SIMULATOR_ROUTES_TAG)
                .summary("Import Simulator CSV")
                .description("Import a Device Simulator program.")
                .pathParameter(
                    DEVICE_NAME,
                    "The name of the simulator device.",
                    JsonType.STRING,
                    JsonPrimitive("MySimulator")
                )
                .requestBody(
                    "JSON array containing the simulator program to import.",
                    true,
                    "application/json",
                    SchemaUtil.builder()
                        .type(JsonType.ARRAY)
                        .items { it.type(JsonType.OBJECT).copy(SchemaUtil.fromType(FlatProgramObject::class.java)) }
                        .build()
                )
                .response(200, "Successfully imported Simulator program.", "text/plain",
                    SchemaUtil.builder().type(JsonType.STRING).format("text/plain").build()
                )
                .response(400, "Invalid request body.")
                .response(500, "Error importing Simulator program.")
        }
        .mount()

    // Both export routes call exportSimulator and differ only in the ExportType they pass.
    routes.newRoute("/simulator/:deviceName/export/json")
        .method(HttpMethod.GET)
        .type("application/json")
        .nocache()
        .handler { requestContext, response -> exportSimulator(requestContext, response, ExportType.JSON) }
        .requirePermission(PermissionType.READ)
        .openApi { api ->
            api.internal()
                .tag(SIMULATOR_ROUTES_TAG)
                .summary("Export Simulator JSON")
                .description("Export a Device Simulator program as JSON.")
                .pathParameter(
                    DEVICE_NAME,
                    "The name of the simulator device.",
                    JsonType.STRING,
                    JsonPrimitive("MySimulator")
                )
                .response(200, "Successfully exported Simulator JSON.", "application/json",
                    SchemaUtil.builder()
                        .type(JsonType.ARRAY)
                        .items { it.type(JsonType.OBJECT).copy(SchemaUtil.fromType(FlatProgramObject::class.java)) }
                        .build()
                )
                .response(500, "Error exporting Simulator JSON.")
        }
        .mount()

    routes.newRoute("/simulator/:deviceName/export/csv")
        .method(HttpMethod.GET)
        .type("text/csv")
        .nocache()
        .handler { requestContext, response -> exportSimulator(requestContext, response, ExportType.CSV) }
        .requirePermission(PermissionType.READ)
        .openApi { api ->
            api.internal()
                .tag(SIMULATOR_ROUTES_TAG)
                .summary("Export Simulator CSV")
                .description("Export a Device Simulator program as CSV.")
                .pathParameter(
                    DEVICE_NAME,
                    "The name of the simulator device.",
                    JsonType.STRING,
                    JsonPrimitive("MySimulator")
                )
                .response(200, "Successfully exported Simulator CSV.", "text/csv",
                    SchemaUtil.builder().type(JsonType.STRING).format("text/csv").build()
                )
                .response(500, "Error exporting Simulator CSV.")
        }
        .mount()
}

/**
 * Returns JSON that holds both the parsed rows and any row errors, so a partly valid CSV still
 * yields its good rows. A request fails with 400 and a null body only when nothing parsed and
 * there are errors. Any exception gives 500 with a plain message.
 */
private fun parseSimulator(requestContext: RequestContext, response: HttpServletResponse) : String? {
    return try {
        val csvPair = SimulationCsvUtils.fromCsv(requestContext.request.inputStream)
        // The right side of the pair holds the parse errors. They are merged into one text, and an
        // empty string means no errors.
        val errorsForUser = if (csvPair.right.isNotEmpty()) {
            ErrorBuilder()
                .apply { csvPair.right.forEach { addError(it) } }
                .toString()
        } else ""

        val flatProgram = csvPair.left.flattenedProgram
        // For example, a CSV with three good rows and one bad row returns 200 with three objects
        // plus the error text. A CSV whose every row fails returns 400.
        if (flatProgram.isEmpty() && errorsForUser.isNotEmpty()) {
            response.status = HttpServletResponse.SC_BAD_REQUEST
            null
        } else {
            GSON.toJson(ParseResponse(flatProgram, errorsForUser))
        }
    } catch (e: Exception) {
        "Error parsing simulator configuration.".also {
            LOGGER.debug(it, e)
            response.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR
        }
    }
}

/**
 * Writes nothing unless the device exists and the whole program validates. A missing or blank name
 * skips the lookup and falls into the same 404 reply as an unknown device.
 */
private fun importConfig(requestContext: RequestContext, response: HttpServletResponse): String {
    val deviceName = requestContext.getParameter(DEVICE_NAME)
    val deviceResource = if (deviceName.isNullOrBlank()) {
        null
    } else {
        OpcUaModule.server.deviceManager.getDeviceResource(deviceName)
    }

    if (deviceResource == null) {
        return "Device '$deviceName' not found.".also {
            LOGGER.debug(it)
            response.status = HttpServletResponse.SC_NOT_FOUND
        }
    }

    return try {
        val type = object : TypeToken<List<FlatProgramObject>>() {}.type
        val config = GSON.fromJson<List<FlatProgramObject>>(requestContext.request.reader, type)

        // Validation runs before any write, so a rejected program leaves the stored CSV unchanged.
        // validateProgram also fills in blank sources on the objects, so the CSV written below
        // includes those defaults.
        val errors = validateProgram(config)
        if (errors.isNotEmpty()) {
            response.status = HttpServletResponse.SC_BAD_REQUEST
            // Each error carries the 1-based position of the offending object in the request
            // array.
            return LineNumberErrorBuilder().apply {
                for ((message, line) in errors) {
                    addError(message, line)
                }
            }.toString()
        }

        val csvContent = SimulationCsvUtils.toCsv(config)

        // Replaces the instructions.csv data in the device's config resource. This blocks for up
        // to three minutes, and a timeout or failure is caught below as a 500.
        OpcUaModule.server.deviceManager.deviceConfigResourceHandler.modify(deviceName, deviceResource.config(), null) { builder ->
            builder.putData(INSTRUCTIONS_CSV, csvContent)
        }.get(3, TimeUnit.MINUTES)

        "Successfully saved simulator program for device '$deviceName'"
    } catch (e: Exception) {
        "Unable to save simulator program for device '$deviceName'".also {
            response.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR
            // Restores the thread's interrupt flag, because catching InterruptedException clears
            // it.
            if (e is InterruptedException) Thread.currentThread().interrupt()
            LOGGER.debug(it, e)
        }
    }
}

/**
 * A missing name gives 500 here, while an unknown device gives 404.
 */
private fun exportSimulator(requestContext: RequestContext, response: HttpServletResponse, exportType: ExportType) : String {
    val deviceName = requestContext.getParameter(DEVICE_NAME)
    if (deviceName.isNullOrBlank()) {
        val error = "deviceName not provided in export request."
        LOGGER.debug(error)
        response.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR
        return "deviceName not provided"
    }

    val deviceResource = OpcUaModule.server.deviceManager.getDeviceResource(deviceName)
    if (deviceResource == null) {
        return "Device '%s' not found.".format(deviceName).also {
            LOGGER.debug(it)
            response.status = HttpServletResponse.SC_NOT_FOUND
        }
    }

    // A device without instructions.csv exports as an empty string. CSV export then returns an
    // empty body, and JSON export parses the empty text.
    val fileContent = deviceResource.resource().getData(INSTRUCTIONS_CSV)
        .map { it.bytesAsString }
        .orElse("")

    return try {
        fileContent.let { content ->
            when (exportType) {
                ExportType.CSV ->   content
                // Only the left side of the parse result is used, so any row errors in the stored
                // CSV are dropped from the JSON export.
                ExportType.JSON ->  SimulationCsvUtils
                    .fromCsv(content)
                    .left
                    .flattenedProgram
                    .let { GSON.toJson(it) }
            }
        }.also {
            response.status = HttpServletResponse.SC_OK
        }
    } catch (e: Exception) {
        "Error exporting simulator configuration for device '$deviceName'.".also {
            LOGGER.debug(it, e)
            response.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR
        }
    }
}

/**
 * Returns (message, 1-based row) pairs, and may return several pairs for one row. typeMap records
 * the first data type seen for each path, so later rows with the same path must use a type with
 * the same nodeId. For example, Double at row 1 and Int32 at row 3 on the same path gives an error
 * at row 3 naming both backing classes.
 */
private fun validateProgram(program: List<FlatProgramObject>): List<Pair<String, Int>> {
    val errors = mutableListOf<Pair<String, Int>>()
    val typeMap = mutableMapOf<String, OpcUaDataType>()
    program.forEachIndexed { index, instruction ->
        // Path and data type checks; the source is still checked after any of these fails
        run checks@{
            if (instruction.path.isNullOrBlank()) {
                errors.add("Browse Path is required" to (index + 1))
                return@checks
            }
            if (instruction.dataType == null) {
                errors.add("DataType is required" to (index + 1))
                return@checks
            }
            // Cannot be null here, because null or blank paths returned from the block above.
            val path = instruction.path!!
            if (path.startsWith("[Controls]")) {
                errors.add("'[Controls]' is a reserved Browse Path name" to (index + 1))
                return@checks
            }
            val currentType = typeMap[path]
            if (currentType == null) {
                // The first row for a path sets its type, and that type is never overwritten
                // later.
                typeMap[path] = instruction.dataType
            } else if (currentType.nodeId != instruction.dataType.nodeId) {
                errors.add(
                    ("Invalid Program: Attempted to change datatype on Browse Path $path " +
                        "from ${currentType.backingClass.simpleName} " +
                        "to ${instruction.dataType.backingClass.simpleName}") to
                        (index + 1)
                )
            }
        }
        // Check for empty, set default source for data type
        if (instruction.source.isNullOrBlank()) {
            // Mutates the caller's object, so the default source the data type gets here is the
            // one serialized to CSV on import.
            instruction.source = ValueSourceUtil.getDefaultValue(instruction.dataType)
        }
        // Check for parse errors
        val valueSourceFactory = SimulatedValueSourceFactory()
        // All of the factory's messages for one row are joined with ", " into a single entry.
        val parsed = valueSourceFactory.create(instruction.source!!, instruction.dataType)
        if (parsed.errors.isNotEmpty()) {
            errors.add(
                parsed.errors.joinToString(", ") to (index + 1)
            )
        }
    }
    return errors
}
