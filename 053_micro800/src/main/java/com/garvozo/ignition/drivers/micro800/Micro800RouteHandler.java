/*
 * Exposes HTTP routes for a Micro800 device's tag configuration. One route turns an uploaded CSV
 * or ZIP file into a JSON tag list, one saves a JSON tag list as the device's "tags.csv" resource
 * data, and one returns that stored CSV as JSON or as a CSV download. The handlers read path
 * parameters through getDeviceName and getFileType and look up the device resource through the OPC
 * UA module's device manager. They convert records with a shared Gson whose adapter maps
 * Micro800TagRecord to and from a flat JSON object. Routes are reachable only after mountRoutes is
 * called, and failures are logged and answered with a status code and a short message rather than
 * thrown.
 */
package com.garvozo.ignition.drivers.micro800;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.micro800.tags.Micro800DataType;
import com.garvozo.ignition.drivers.micro800.tags.Micro800Dimension;
import com.garvozo.ignition.drivers.micro800.util.tags.GlobalVariableCsvParser;
import com.garvozo.ignition.drivers.micro800.util.tags.GlobalVariableZipParser;
import com.garvozo.ignition.drivers.micro800.util.tags.Micro800TagRecord;
import com.garvozo.ignition.drivers.micro800.util.tags.Micro800TagRecordCsvParser;
import com.garvozo.ignition.drivers.micro800.util.tags.Micro800TagRecordCsvSerializer;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.opcua.OpcUaModule;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;

public class Micro800RouteHandler {
    /**
     * Path parameter key for the device name, used both in the route templates and to read the
     * value back from the request.
     */
    private static final String DEVICE_NAME = "deviceName";

    /**
     * Path parameter key for the export format; exportConfig lowercases the value before matching,
     * so "CSV" and "csv" both select CSV.
     */
    private static final String FILE_TYPE = "fileType";
    /**
     * The order matters: parse tries csv first, then zip, and keeps the result of the first format
     * that succeeds.
     */
    private static final List<String> IMPORT_FILE_FORMATS = List.of("csv", "zip");

    /**
     * One Gson with the record adapter registered, so parse's output and importConfig's input use
     * the same name, dataType, stringSize, dimension and readWrite keys.
     */
    private static final Gson GSON =
        new GsonBuilder().registerTypeAdapter(Micro800TagRecord.class, new GsonAdapter()).create();
    private static final LoggerEx logger = LoggerEx.newBuilder().build(Micro800RouteHandler.class.getName());

    /**
     * The caller supplies this route group, and all routes are added relative to it.
     */
    private final RouteGroup routes;

    public Micro800RouteHandler(RouteGroup routes) {this.routes = routes;}

    /**
     * Registers three routes. The two POST routes require WRITE permission and the GET export
     * route requires READ.
     */
    public void mountRoutes() {
        routes.newRoute("/parse")
            .method(HttpMethod.POST)
            .type("application/json")
            .nocache()
            .handler(this::parse)
            .requirePermission(PermissionType.WRITE)
            .mount();

        // The template becomes "/:deviceName/import", and the device name is read back from that
        // segment.
        routes.newRoute(String.format("/:%s/import", DEVICE_NAME))
            .method(HttpMethod.POST)
            .type("application/json")
            .nocache()
            .handler(this::importConfig)
            .requirePermission(PermissionType.WRITE)
            .mount();

        // The template becomes "/:deviceName/export/:fileType", so a GET to ".../Press
        // 1/export/json" exports as JSON.
        routes.newRoute("/:%s/export/:%s".formatted(DEVICE_NAME, FILE_TYPE))
            .method(HttpMethod.GET)
            .nocache()
            .handler(this::exportConfig)
            .requirePermission(PermissionType.READ)
            .mount();
    }

    /**
     * Reads the whole body into memory first, so each format attempt can rewind and reread the
     * same bytes.
     */
    private String parse(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        try {
            var is = requestContext.getRequest().getInputStream();
            // No mark is ever set on this stream, so reset returns it to byte 0; this is what
            // makes the retries below possible.
            var bais = new ByteArrayInputStream(is.readAllBytes());

            // Stays null only if every format throws, which sends control to the error path below.
            List<Micro800TagRecord> tags = null;
            for (String fileFormat : IMPORT_FILE_FORMATS) {
                try {
                    tags = parseFor(fileFormat, bais);
                } catch (Exception e) {
                    // A failure is logged only at debug level, because failing as one format is
                    // expected when the body is in the other format.
                    logger.debugf("Failed to parse as a %s file".formatted(fileFormat), e);
                    // Rewinds so the next format starts reading at byte 0, not at the point where
                    // the failed parser stopped.
                    bais.reset();
                    continue;
                }
                // Stops at the first format that parses, so a body that parses as CSV never
                // reaches the ZIP parser.
                break;
            }
            if (tags != null) {
                httpServletResponse.setStatus(200);
                return GSON.toJson(tags);
            }
            // This exception is caught just below, so the client receives status 500 and "Unable
            // to parse body" rather than this message.
            throw new IllegalArgumentException("Failed to parse file via supported formats: %s".formatted(String.join(
                ", ",
                IMPORT_FILE_FORMATS
            )));
        } catch (Exception e) {
            String errorString = "Unable to parse body";
            logger.errorf(errorString, e);
            httpServletResponse.setStatus(500);
            return errorString;
        }
    }

    /**
     * Dispatches on the format name. An unknown name throws, and parse handles that like any other
     * parse failure.
     */
    private List<Micro800TagRecord> parseFor(String fileFormat, ByteArrayInputStream bais) throws IOException,
        SAXException {
        List<Micro800TagRecord> list;
        list = switch (fileFormat) {
            case "csv" -> parseCsv(bais);
            case "zip" -> parseZip(bais);
            default -> throw new IllegalArgumentException("Unsupported file format: %s".formatted(fileFormat));
        };
        return list;
    }

    private List<Micro800TagRecord> parseZip(ByteArrayInputStream bais) throws IOException, SAXException {
        return GlobalVariableZipParser.parse(bais);
    }

    /**
     * Tries the record CSV layout first and falls back to the global-variable CSV layout,
     * rewinding the stream in between. A failure in the fallback propagates, so parse moves on to
     * zip.
     */
    private List<Micro800TagRecord> parseCsv(ByteArrayInputStream bais) throws IOException {
        try {
            return Micro800TagRecordCsvParser.parse(bais);
        } catch (Exception ignored) {
            bais.reset();
            return GlobalVariableCsvParser.parse(bais);
        }
    }

    /**
     * Stores a JSON tag list as the named device's "tags.csv": the body is parsed, invalid records
     * are dropped, the rest are written as CSV, and that data replaces the resource's copy.
     * Returns 404 for an unknown device and 500 if either parsing or saving fails.
     */
    private String importConfig(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        var deviceName = getDeviceName(requestContext);

        DecodedResource<ExtensionPointConfig<DeviceProfileConfig, ?>> deviceResource =
            OpcUaModule.server.getDeviceManager().getDeviceResource(deviceName);
        if (deviceResource != null) {
            List<Micro800TagRecord> tags;
            try {
                Type type = new TypeToken<List<Micro800TagRecord>>() {
                }.getType();
                // Only the first line of the body is read, so the whole JSON array must arrive on
                // one line.
                tags = GSON.fromJson(requestContext.getRequest().getReader().readLine(), type);
                // Keeps only the records whose isValid returns true, so rejected records are never
                // written.
                tags = tags.stream().filter(Micro800TagRecord::isValid).toList();
            } catch (Exception e) {
                var errorString = "Unable to parse csv file for device '%s'.".formatted(getDeviceName(requestContext));
                logger.error(errorString, e);
                httpServletResponse.setStatus(500);
                return errorString;
            }
            try {
                // The records are serialized to CSV in memory, and the resulting bytes become the
                // device's "tags.csv" data.
                var os = new ByteArrayOutputStream();
                Micro800TagRecordCsvSerializer.serialize(tags, os);

                // Passes the device's current config unchanged; the only change made to the
                // resource is the new "tags.csv" data.
                OpcUaModule.server.getDeviceManager().getDeviceConfigResourceHandler().modify(
                    deviceName,
                    deviceResource.config(),
                    null,
                    resource -> resource.putData("tags.csv", os.toByteArray())
                );

                httpServletResponse.setStatus(200);
                return "Successfully saved tag configuration for '%s'".formatted(deviceName);
            } catch (IOException | PushException e) {
                var errorString = "Unable to save csv for device '%s'.".formatted(getDeviceName(requestContext));
                logger.error(errorString, e);
                httpServletResponse.setStatus(500);
                return errorString;
            }
        } else {
            // When no resource exists for the name, the handler answers 404 without reading the
            // body.
            var errorString = "Device '%s' not found.".formatted(deviceName);
            logger.error(errorString);
            httpServletResponse.setStatus(404);
            return errorString;
        }
    }

    /**
     * Returns the stored "tags.csv" either as JSON records or as a CSV attachment, depending on
     * the fileType segment; any other type gets 400.
     */
    private String exportConfig(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        var fileType = getFileType(requestContext).toLowerCase();
        var deviceName = getDeviceName(requestContext);

        DecodedResource<ExtensionPointConfig<DeviceProfileConfig, ?>> deviceResource =
            OpcUaModule.server.getDeviceManager().getDeviceResource(deviceName);
        if (deviceResource != null) {
            InputStream inputStream =
                deviceResource.resource().getDataStream("tags.csv")
                    .orElse(new ByteArrayInputStream(new byte[0]));

            try {
                return switch (fileType) {
                    case "json" -> {
                        httpServletResponse.setStatus(200);
                        // JSON output parses the stored CSV with the record parser and serializes
                        // it through the shared adapter, giving the same shape that importConfig
                        // accepts.
                        yield GSON.toJson(Micro800TagRecordCsvParser.parse(inputStream));
                    }
                    case "csv" -> {
                        // Spaces become underscores in the download name, so "Press 1" gives
                        // "Press_1_tags.csv".
                        String cleanName = deviceName.replace(" ", "_");
                        httpServletResponse.setStatus(200);
                        httpServletResponse.setContentType("text/csv");
                        httpServletResponse.setHeader(
                            "Content-Disposition",
                            String.format("attachment;filename=%s_tags.csv", cleanName));
                        // The CSV export returns the stored bytes unchanged, decoded as UTF-8.
                        yield new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    // Any other type gets status 400 without the stream being read.
                    default -> {
                        httpServletResponse.setStatus(400);
                        yield "Bad file type. Accepts json, csv.";
                    }
                };
            } catch (IOException e) {
                var errorString = String.format("Error parsing tag configuration for device '%s'.",
                    getDeviceName(requestContext)
                );
                logger.error(errorString, e);
                httpServletResponse.setStatus(500);
                return errorString;
            } finally {
                // The stream is closed on every path through the switch, including the 400 case.
                IOUtils.closeQuietly(inputStream);
            }
        } else {
            var errorString = String.format("Device '%s' not found.", deviceName);
            logger.error(errorString);
            httpServletResponse.setStatus(404);
            return errorString;
        }
    }

    private String getFileType(RequestContext requestContext) {
        return requestContext.getParameter(FILE_TYPE);
    }

    private String getDeviceName(RequestContext requestContext) {
        return requestContext.getParameter(DEVICE_NAME);
    }

    /**
     * Maps a Micro800TagRecord to a flat JSON object whose "name" key carries the record's
     * address.
     */
    private static class GsonAdapter implements JsonDeserializer<Micro800TagRecord>,
        JsonSerializer<Micro800TagRecord> {

        @Override
        public Micro800TagRecord deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext
        ) throws JsonParseException {
            // A missing key or an unreadable value lands in the catch, so a bad record yields null
            // instead of failing the whole array.
            try {
                JsonObject tagJson = jsonElement.getAsJsonObject();
                String address = tagJson.get("name").getAsString();
                String dataType = tagJson.get("dataType").getAsString();
                // The size stays 0 unless the type is STRING and the field is non-blank. For
                // example, dataType "INT" with stringSize "5" gives 0, while dataType "STRING"
                // with stringSize "20" gives 20.
                int stringSize = 0;
                if (!tagJson.get("stringSize").getAsString().isBlank()
                    && Micro800DataType.STRING.name().equals(dataType)) {
                    stringSize = tagJson.get("stringSize").getAsInt();
                }
                // The dimension is rebuilt from its string form, the same form that serialize
                // writes with toString.
                Micro800Dimension dimension = Micro800Dimension.parse(tagJson.get("dimension").getAsString());
                String readWrite = tagJson.get("readWrite").getAsString();
                return new Micro800TagRecord(address, dataType, dimension, stringSize, readWrite);
            } catch (Exception e) {
                logger.debug("Failed to deserialize tag record from json; record will be ignored", e);
            }
            return null;
        }

        @Override
        public JsonElement serialize(Micro800TagRecord tag, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject tagJson = new JsonObject();
            // The record's address is written under "name", the key that deserialize reads it back
            // from.
            tagJson.addProperty("name", tag.address());
            tagJson.addProperty("dataType", tag.dataType());
            tagJson.addProperty("stringSize", tag.stringSize());
            tagJson.addProperty("dimension", tag.dimension().toString());
            tagJson.addProperty("readWrite", tag.readWrite());
            return tagJson;
        }
    }
}
