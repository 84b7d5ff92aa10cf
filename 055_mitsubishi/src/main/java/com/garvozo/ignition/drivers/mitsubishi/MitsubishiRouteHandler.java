/*
 * Serves three HTTP routes for a device's tag address list, which is stored as a tags.csv data
 * entry on the device resource. /parse turns an uploaded CSV body into a JSON array of tags.
 * /:deviceName/import takes such a JSON array, serializes it back to CSV and writes it into the
 * named device's resource. /:deviceName/export/:fileType returns the stored CSV either as JSON or
 * as a file download. One shared Gson with a custom adapter fixes each Tag's JSON shape as path,
 * address and description.
 */
package com.garvozo.ignition.drivers.mitsubishi;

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
import com.garvozo.ignition.drivers.mitsubishi.util.tags.Tag;
import com.garvozo.ignition.drivers.mitsubishi.util.tags.TagCsvParser;
import com.garvozo.ignition.drivers.mitsubishi.util.tags.TagCsvSerializer;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opcua.OpcUaModule;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.Nullable;

public class MitsubishiRouteHandler {

    private static final String DEVICE_NAME = "deviceName";
    private static final String FILE_TYPE = "fileType";

    /**
     * Shared by every handler instance and route. Registering the adapter for Tag makes both
     * toJson and fromJson use the path, address and description shape below.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Tag.class, new GsonAdapter())
            .create();

    private final GatewayContext context;
    private final RouteGroup routes;
    private final LoggerEx logger = LoggerEx.newBuilder().build(getClass().getName());

    public MitsubishiRouteHandler(GatewayContext context, RouteGroup routes) {
        this.context = context;
        this.routes = routes;
    }

    public void mountRoutes() {
        // Parse and import require write permission, and export requires only read. No route's
        // responses are cached.
        routes.newRoute("/parse")
                .method(HttpMethod.POST)
                .type("application/json")
                .nocache()
                .handler(this::parse)
                .requirePermission(PermissionType.WRITE)
                .mount();

        // The :deviceName segment is the path parameter read back by getDeviceName; export adds
        // :fileType the same way.
        routes.newRoute(String.format("/:%s/import", DEVICE_NAME))
                .method(HttpMethod.POST)
                .type("application/json")
                .nocache()
                .handler(this::importConfig)
                .requirePermission(PermissionType.WRITE)
                .mount();

        routes.newRoute(String.format("/:%s/export/:%s", DEVICE_NAME, FILE_TYPE))
                .method(HttpMethod.GET)
                .nocache()
                .handler(this::exportConfig)
                .requirePermission(PermissionType.READ)
                .mount();
    }

    /**
     * Tries each listed format in turn and answers 200 with the first list that parses. Every
     * attempt reads from the same reader. Only csv is listed, so a body that fails CSV parsing
     * reaches the thrown exception and gets a 500 with a fixed message.
     */
    private String parse(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        try {
            Reader reader = new InputStreamReader(requestContext.getRequest().getInputStream(), StandardCharsets.UTF_8);
            for (String type : List.of("csv")) {
                List<Tag> tags = maybeParse(reader, type);
                if (tags != null) {
                    httpServletResponse.setStatus(HttpServletResponse.SC_OK);
                    return GSON.toJson(tags);
                }
            }
            throw new Exception("Unable to parse body");
        } catch (Exception e) {
            String errorString = "Unable to parse body";
            logger.errorf(errorString, e);
            httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return errorString;
        }
    }

    /**
     * Returns null both for an unsupported type and for any parse error, so the caller cannot tell
     * them apart and the parse error itself is not logged.
     */
    private @Nullable List<Tag> maybeParse(Reader reader, String type) {
        try {
            if (!type.equalsIgnoreCase("csv")) return null;
            return TagCsvParser.parse(reader);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Expects a JSON array of tags. It replaces the device's stored tags.csv with that list,
     * answering 200 on success, 500 on a parse or save error, and 404 when no device has the name.
     */
    private String importConfig(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        String deviceName = getDeviceName(requestContext);
        DecodedResource<ExtensionPointConfig<DeviceProfileConfig, ?>> deviceResource = OpcUaModule.server
                .getDeviceManager()
                .getDeviceResource(deviceName);

        if (deviceResource != null) {
            List<Tag> tags;
            try {
                // The anonymous TypeToken subclass captures the full List<Tag> type, so Gson
                // builds each element through the Tag adapter.
                Type type = new TypeToken<List<Tag>>() {
                }.getType();
                // Only the first line of the body is read, so the whole JSON array must arrive on
                // one line; anything after the first line break is ignored.
                tags = GSON.fromJson(
                        requestContext.getRequest().getReader().readLine(),
                        type
                        );
            } catch (Exception e) {
                String errorString = String.format("Unable to parse csv for device '%s'.", getDeviceName(requestContext));
                logger.error(errorString, e);
                httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return errorString;
            }

            try {
                // The tags are serialized to memory first, so a serialization error is reported
                // before the stored resource is changed.
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                TagCsvSerializer.serialize(tags, os);

                // Writes the new CSV bytes as the tags.csv entry of the device's resource, passing
                // its current config back unchanged.
                OpcUaModule.server.getDeviceManager()
                        .getDeviceConfigResourceHandler()
                        .modify(
                                deviceName,
                                deviceResource.config(),
                                null,
                                resource -> resource.putData("tags.csv", os.toByteArray()));

                httpServletResponse.setStatus(HttpServletResponse.SC_OK);
                return String.format("Successfully saved tag address configuration for '%s'", deviceName);
            } catch (IOException | PushException e) {
                String errorString = String.format("Unable to save csv for device '%s'.", getDeviceName(requestContext));
                logger.error(errorString, e);
                httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return errorString;
            }
        }

        // Reached only when the device lookup returned null.
        String errorString = String.format("Device '%s' not found.", deviceName);
        logger.error(errorString);
        httpServletResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return errorString;
    }

    private String exportConfig(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        // Lower-cased so the file type matches regardless of case; for example, CSV or Json select
        // the csv and json branches.
        String fileType = getFileType(requestContext).toLowerCase();
        String deviceName = getDeviceName(requestContext);
        DecodedResource<ExtensionPointConfig<DeviceProfileConfig, ?>> deviceResource = OpcUaModule.server
                .getDeviceManager()
                .getDeviceResource(deviceName);

        if (deviceResource != null) {
            // A device with no stored tags.csv reads as empty input instead of causing an error;
            // in the csv branch this yields an empty download.
            InputStream inputStream = deviceResource.resource().getDataStream("tags.csv")
                    .orElse(new ByteArrayInputStream(new byte[0]));

            try {
                return switch (fileType) {
                    case "json" -> {
                        httpServletResponse.setStatus(HttpServletResponse.SC_OK);
                        yield GSON.toJson(TagCsvParser.parse(inputStream));
                    }
                    case "csv" -> {
                        String cleanName = deviceName.replace(" ", "_");
                        httpServletResponse.setStatus(HttpServletResponse.SC_OK);
                        httpServletResponse.setContentType("text/csv");
                        httpServletResponse.setHeader("Content-Disposition", String.format("attachment;filename=%s_tags.csv", cleanName));

                        yield new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    default -> {
                        // Any other file type gets a 400 with a hint, without reading the stream.
                        httpServletResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        yield "Bad file type. Accepts json, csv.";
                    }
                };
            } catch (IOException e) {
                String errorString = String.format("Error parsing tag configuration for device '%s'.", getDeviceName(requestContext));
                logger.error(errorString, e);
                httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return errorString;
            } finally {
                // Closes the stream on every way out of the switch, including the bad-type reply
                // and the IOException path.
                IOUtils.closeQuietly(inputStream);
            }
        }

        String errorString = String.format("Device '%s' not found.", deviceName);
        logger.error(errorString);
        httpServletResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return errorString;
    }

    private String getFileType(RequestContext requestContext) {
        return requestContext.getParameter(FILE_TYPE);
    }

    private String getDeviceName(RequestContext requestContext) {
        return requestContext.getParameter(DEVICE_NAME);
    }

    /**
     * Maps a Tag to a JSON object with path, address and description, and back.
     */
    private static class GsonAdapter implements JsonDeserializer<Tag>, JsonSerializer<Tag> {
        @Override
        public Tag deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            JsonObject tagJson = jsonElement.getAsJsonObject();
            // path and address are required. If either key is missing, get returns null and the
            // call throws, which aborts the whole fromJson.
            String path = tagJson.get("path").getAsString();
            String address = tagJson.get("address").getAsString();
            // A missing description key gives an empty Optional.
            Optional<String> description = Optional.ofNullable(tagJson.get("description")).map(JsonElement::getAsString);

            return new Tag(path, address, description);
        }

        @Override
        public JsonElement serialize(Tag tag, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject tagJson = new JsonObject();
            tagJson.addProperty("path", tag.getPath());
            tagJson.addProperty("address", tag.getAddress());
            // An absent description is written as an empty string, not omitted. A round trip
            // through deserialize therefore yields Optional of "" instead of an empty Optional.
            tagJson.addProperty("description", tag.getDescription().orElse(""));

            return tagJson;
        }
    }
}
