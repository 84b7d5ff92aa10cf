/*
 * Exposes three HTTP routes for moving a device's tag list in and out of the gateway. The parse
 * route turns an uploaded TSV body into a JSON array of tag records. The import route takes such a
 * JSON array, writes it back out as TSV and stores it as "tags.tsv" in the named device's
 * configuration resource. The export route reads that "tags.tsv" data and returns it either as
 * JSON or as a downloadable TSV file. A shared Gson instance with GsonAdapter converts between
 * NjTagRecord and the flat JSON objects the routes exchange.
 */
package com.garvozo.ignition.drivers.omron.nj;

import com.digitalpetri.enip.cip.CipDataType;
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
import com.garvozo.ignition.drivers.omron.nj.util.NjDimension;
import com.garvozo.ignition.drivers.omron.nj.util.NjTagRecord;
import com.garvozo.ignition.drivers.omron.nj.util.TsvUtil;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.opcua.OpcUaModule;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NjRouteHandler {

    /**
     * The adapter is registered for NjTagRecord, so any list of records passed through this
     * instance is converted field by field by GsonAdapter.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(NjTagRecord.class, new GsonAdapter())
        .create();

    private final LoggerEx logger = LoggerEx.newBuilder().build(getClass().getName());

    private final RouteGroup routes;

    public NjRouteHandler(RouteGroup routes) {
        this.routes = routes;
    }

    /**
     * Nothing is served until this is called after construction. Parse and import change data and
     * need WRITE permission; export only reads and needs READ.
     */
    public void mountRoutes() {
        routes.newRoute("/nj/parse")
            .method(HttpMethod.POST)
            .type(RouteGroup.TYPE_JSON)
            .nocache()
            .handler(this::parse)
            .requirePermission(PermissionType.WRITE)
            .mount();

        routes.newRoute("/nj/:device-name/import")
            .method(HttpMethod.POST)
            .type(RouteGroup.TYPE_JSON)
            .nocache()
            .handler(this::importConfig)
            .requirePermission(PermissionType.WRITE)
            .mount();

        routes.newRoute("/nj/:device-name/export/:file-type")
            .method(HttpMethod.GET)
            .nocache()
            .handler(this::exportConfig)
            .requirePermission(PermissionType.READ)
            .mount();
    }

    /**
     * The body is decoded as UTF-8 TSV with its header row skipped, and the rows are serialized as
     * a JSON array. On any exception the status is set to 500 and the empty string is returned.
     */
    private String parse(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        var ret = "";
        try {
            var values = new ArrayList<>(
                TsvUtil.readWithoutHeader(
                    new InputStreamReader(
                        requestContext.getRequest().getInputStream(),
                        StandardCharsets.UTF_8
                    )
                )
            );

            ret = GSON.toJson(values);
        } catch (Exception e) {
            logger.errorf("Error parsing configuration for device '%s'.", e);
            httpServletResponse.setStatus(500);
        }
        return ret;
    }

    /**
     * Looks up the device's existing configuration resource first, because the modify call further
     * down needs its current config.
     */
    private String importConfig(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        String deviceName = requestContext.getParameter("device-name");
        if (deviceName != null) {
            var deviceManager = OpcUaModule.server.getDeviceManager();

            var decodedResource = deviceManager.getDeviceResource(deviceName);
            if (decodedResource == null) {
                httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                var errorMessage = String.format( "Error retrieving device configuration for '%s'", deviceName);
               logger.error(errorMessage);
               return errorMessage;
            }

            try {
                // The anonymous TypeToken subclass keeps the List<NjTagRecord> element type at run
                // time, so Gson builds each element through GsonAdapter.
                final Type type = new TypeToken<List<NjTagRecord>>(){}.getType();
                // Only the first line of the body is read, so the whole JSON array must arrive on
                // one line.
                List<NjTagRecord> tags = GSON.fromJson(requestContext.getRequest().getReader().readLine(), type);

                var writer = new StringWriter();
                // Converting back to TSV means the stored "tags.tsv" has the same format whether
                // the tags were uploaded as TSV or as JSON.
                TsvUtil.write(writer, tags);

                // The existing config is passed back unchanged, and the builder callback only
                // replaces the "tags.tsv" data entry.
                deviceManager.getDeviceConfigResourceHandler().modify(
                    deviceName,
                    decodedResource.config(),
                    null,
                    b -> b.putData("tags.tsv", writer.toString())
                );
            } catch (IOException | PushException e) {
                var errorMessage = String.format( "Error saving device configuration for '%s'", deviceName);
                logger.error(errorMessage, e);
                httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return errorMessage;
            }
        }

        return String.format("Successfully saved tag address configuration for '%s'", deviceName);
    }

    /**
     * file-type must be "json" or "tsv". Any other value, a missing device name or a device with
     * no resource falls through to the final 500 "Error retrieving Tag Map" response.
     */
    private String exportConfig(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        String fileType = requestContext.getParameter("file-type");
        String deviceName = requestContext.getParameter("device-name");
        if (deviceName != null) {
            var decodedResource = OpcUaModule.server.getDeviceManager().getDeviceResource(deviceName);

            if (decodedResource != null) {
                try {
                    // orElseThrow raises NoSuchElementException when the resource has no
                    // "tags.tsv" data, and the catch below turns that into a 500.
                    var stream = decodedResource.resource().getData("tags.tsv").orElseThrow().getBytesAsStream();

                    var tagTsv = new String(stream.readAllBytes());

                    if("json".equals(fileType)) {
                        // Goes through the same header-skipping TSV reader and Gson instance as
                        // the parse route, so both routes produce the same JSON shape.
                        return GSON.toJson(TsvUtil.readWithoutHeader(new StringReader(tagTsv)));
                    }
                    else if ("tsv".equals(fileType)) {
                        var cleanName = deviceName.replace(" ", "_");
                        httpServletResponse.setHeader("Content-Disposition", String.format("attachment;filename=%s_tags.tsv", cleanName));
                        httpServletResponse.setHeader("Content-Type", "text/tsv");

                        return tagTsv;
                    }
                } catch (Exception e) {
                    // This path returns an error message with a server error status.
                    httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return String.format("Error saving device configuration for '%s'", deviceName);
                }
            }
        }
        httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return "Error retrieving Tag Map";
    }

    /**
     * Maps an NjTagRecord to and from a flat JSON object with the keys name, dataType, characters,
     * elements and readWrite.
     */
    private static class GsonAdapter implements JsonDeserializer<NjTagRecord>,
        JsonSerializer<NjTagRecord> {

        @Override
        public NjTagRecord deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext
        ) {
            try {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                var address = jsonObject.get("name").getAsString();
                var dataType = jsonObject.get("dataType").getAsString();
                // A blank characters value counts as 0, otherwise it is parsed as an int; for
                // example, "" gives 0 and "20" gives 20.
                var characters = jsonObject.get("characters")
                    .getAsString()
                    .isBlank()
                    ? 0
                    : jsonObject.get("characters").getAsInt();
                var elements = jsonObject.get("elements").getAsString();
                var readWrite = jsonObject.get("readWrite").getAsString();

                NjDimension dim = NjDimension.parse(elements);

                // Only the STRING data type keeps a character count; for example, a record with
                // dataType "DINT" and characters "10" is stored with 0 characters.
                if (CipDataType.STRING.name().equals(dataType)) {
                    dim.setNumCharacters(StringUtils.isBlank(String.valueOf(characters)) ? 0 : characters);
                }
                else {
                    dim.setNumCharacters(0);
                }

                return new NjTagRecord(address, dataType, dim, readWrite);
            } catch (JsonParseException ignore) {
                // unparseable records become null entries
                return null;
            }
        }

        /**
         * characters is written as a number and elements as a string with brackets removed, while
         * name, dataType and readWrite are copied as they are.
         */
        @Override
        public JsonElement serialize(NjTagRecord tag, Type type, JsonSerializationContext jsonSerializationContext) {
            var tagJson = new JsonObject();
            tagJson.addProperty("name", tag.getAddress());
            tagJson.addProperty("dataType", tag.getDataType());
            tagJson.addProperty("characters", tag.getDimensions().getNumCharacters());
            tagJson.addProperty("elements", removeArrayBrackets(tag.getNumElements()));
            tagJson.addProperty("readWrite", tag.getReadWrite());

            return tagJson;
        }

        /**
         * Every '[' and ']' is removed wherever it appears; for example, "[10]" becomes "10".
         */
        private String removeArrayBrackets(String value) {
            return value.replace("[", "")
                .replace("]", "");
        }
    }
}
