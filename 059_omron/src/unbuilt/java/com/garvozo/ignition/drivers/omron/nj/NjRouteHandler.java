/*
 * Serves the gateway HTTP routes that move a device's tag address list between the TSV text stored
 * in NjDriverSettings.TAG_MAP and JSON for the browser editor. parse turns uploaded TSV into JSON
 * without saving anything. importConfig turns posted JSON back into TSV and saves it on the named
 * device. exportConfig returns the stored list either as JSON or as a TSV download. Devices are
 * found by name through getDeviceId, and a custom Gson adapter fixes the JSON field names and the
 * character count rules in both directions. Nothing is served until mountRoutes registers the
 * handlers.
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
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.omron.nj.util.NjDimension;
import com.garvozo.ignition.drivers.omron.nj.util.NjTagRecord;
import com.garvozo.ignition.drivers.omron.nj.util.TsvUtil;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteAccessControl;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.ignition.gateway.web.IgnitionSession;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SQuery;

public class NjRouteHandler {

    /**
     * Built once and shared by all requests. The adapter is registered only for NjTagRecord, so a
     * list of tags is converted through it one element at a time.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(NjTagRecord.class, new GsonAdapter())
        .create();

    private final LoggerEx logger;
    private final RouteGroup routes;
    private final GatewayContext context;

    public NjRouteHandler(GatewayContext context, RouteGroup routes) {
        logger = LoggerEx.newBuilder().build(getClass().getName());
        this.context = context;
        this.routes = routes;
    }

    /**
     * All three routes require access to the gateway config section. :device-name and :file-type
     * are path parameters that the handlers read back with getParameter.
     */
    public void mountRoutes() {
        routes.newRoute("/nj/parse")
            .method(HttpMethod.POST)
            .type("application/json")
            .nocache()
            .handler(this::parse)
            .restrict(RouteAccessControl.requireAll(WicketAccessControl.CONFIG_SECTION))
            .mount();

        routes.newRoute("/nj/:device-name/import")
            .method(HttpMethod.POST)
            .type("application/json")
            .nocache()
            .handler(this::importConfig)
            .restrict(RouteAccessControl.requireAll(WicketAccessControl.CONFIG_SECTION))
            .mount();

        routes.newRoute("/nj/:device-name/export/:file-type")
            .method(HttpMethod.GET)
            .nocache()
            .handler(this::exportConfig)
            .restrict(RouteAccessControl.requireAll(WicketAccessControl.CONFIG_SECTION))
            .mount();
    }

    /**
     * Reads the whole request body as UTF-8 TSV with no header row and answers with a JSON array
     * of tags, storing nothing. Any failure while reading or converting is logged, the status is
     * set to 500 and the body is empty.
     */
    private String parse(RequestContext requestContext, HttpServletResponse httpServletResponse) throws IOException {
        String ret = "";
        try {
            List<NjTagRecord> values = new ArrayList<>(TsvUtil.readWithoutHeader(new InputStreamReader(requestContext.getRequest()
                .getInputStream(), StandardCharsets.UTF_8)));
            ret = GSON.toJson(values);
        } catch (Exception e) {
            logger.errorf("Error parsing configuration for device '%s'.", e);
            httpServletResponse.setStatus(500);
        }
        return ret;
    }

    private String importConfig(RequestContext requestContext, HttpServletResponse httpServletResponse) throws IOException {
        String deviceName = requestContext.getParameter("device-name");
        // The device must exist under this name, otherwise the response is status 500 with an
        // error text.
        if (getDeviceId(deviceName).isPresent()) {
            PersistenceInterface localInterface = context.getLocalPersistenceInterface();

            // The settings row shares its primary key with the device id, so this lookup yields
            // the row belonging to this device.
            PersistentRecord record = localInterface.queryOne(new SQuery<NjDriverSettings>(NjDriverSettings.META)
                .eq(NjDriverSettings.DEVICE_SETTINGS_ID, getDeviceId(deviceName).get()));

            Type type = new TypeToken<List<NjTagRecord>>() {}.getType();
            // Only the first line of the body is parsed, so the JSON array must arrive on a single
            // line. Each element passes through GsonAdapter.deserialize.
            List<NjTagRecord> tags = GSON.fromJson(requestContext.getRequest().getReader().readLine(), type);

            var writer = new StringWriter();
            // Converts the tags back to TSV, so TAG_MAP keeps the same text format that parse and
            // exportConfig read.
            TsvUtil.write(writer, tags);
            record.setString(NjDriverSettings.TAG_MAP, writer.toString());

            try {
                localInterface.save(record);
                PersistentRecord deviceRecord = localInterface.queryOne(new SQuery<DeviceSettingsRecord>(DeviceSettingsRecord.META)
                        .eq(DeviceSettingsRecord.ID, record.getLong(NjDriverSettings.DEVICE_SETTINGS_ID)));
                // After the save, the update is announced on the device record found by the same
                // id, not on the settings row.
                localInterface.notifyRecordUpdated(deviceRecord);
                var successMessage = String.format("Successfully saved tag address configuration for '%s'", deviceName);
                // The success text is also added to the Wicket session as an info message when the
                // request carries a session.
                if (WicketAccessControl.getWicketSession(requestContext).isPresent()) {
                    ((IgnitionSession) WicketAccessControl.getWicketSession(requestContext).get()).info(successMessage);
                }
                return successMessage;
            } catch (Exception e) {
                var errorMessage = String.format("Error saving device configuration for '%s'", deviceName);
                logger.error(errorMessage, e);
                return errorMessage;
            }
        } else {
            httpServletResponse.setStatus(500);
            var errorMessage = String.format("Error importing device configuration for '%s'", deviceName);
            logger.error(errorMessage);
            return errorMessage;
        }
    }

    /**
     * Returns the device's tag list in the requested format. For json it re-reads the stored TSV
     * and serializes it, and for tsv it returns the stored text as a download. An unknown device,
     * any other file type or an exception all end in status 500 with the same error text.
     */
    private String exportConfig(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        String fileType = requestContext.getParameter("file-type");
        var deviceName = requestContext.getParameter("device-name");

        Optional<NjDriverSettings> settings = getDeviceRecord(deviceName);

        try {
            if (settings.isPresent()) {
                var tagTsv = settings.get().getTagMap();
                if ("json".equals(fileType)) {
                    return GSON.toJson(TsvUtil.readWithoutHeader(new StringReader(tagTsv)));
                } else if ("tsv".equals(fileType)) {
                    var cleanName = deviceName.replace(" ", "_");
                    httpServletResponse.setHeader("Content-Disposition",
                        String.format("attachment;filename=%s_tags.tsv", cleanName));
                    httpServletResponse.setHeader("Content-Type", "text/tsv");
                    return tagTsv;
                }
            }
        } catch (Exception e) {
            logger.error("Error retrieving Tag Map", e);
        }
        httpServletResponse.setStatus(500);
        return "Error retrieving Tag Map";
    }

    /**
     * Looks up the device record by exact name. A missing row or a row with a null name gives
     * empty, and otherwise the record id is returned.
     */
    private Optional<Long> getDeviceId(String deviceName) {
        DeviceSettingsRecord deviceRecord = (DeviceSettingsRecord) context.getPersistenceInterface().queryOne(
            new SQuery<>(DeviceSettingsRecord.META).eq(DeviceSettingsRecord.NAME, deviceName)
        );
        if (deviceRecord == null || deviceRecord.isNull(DeviceSettingsRecord.NAME)) {
            return Optional.empty();
        } else {
            return Optional.of(deviceRecord.getId());
        }
    }

    /**
     * Resolves the name to an id, then loads the NJ settings row keyed by that id. An unknown name
     * is logged and gives empty.
     */
    private Optional<NjDriverSettings> getDeviceRecord(String deviceName) {
        if (getDeviceId(deviceName).isPresent()) {
            return Optional.of((NjDriverSettings) context.getPersistenceInterface().queryOne(
                new SQuery<>(NjDriverSettings.META)
                    .eq(NjDriverSettings.DEVICE_SETTINGS_ID, getDeviceId(deviceName).get())
            ));
        } else {
            logger.errorf("Error retrieving the record for device '%s'", deviceName);
            return Optional.empty();
        }
    }

    /**
     * Maps NjTagRecord to and from a JSON object with the keys name, dataType, characters,
     * elements and readWrite. The name key carries the tag address.
     */
    private static class GsonAdapter implements JsonDeserializer<NjTagRecord>, JsonSerializer<NjTagRecord> {
        @Override
        public NjTagRecord deserialize(JsonElement jsonElement,
                                       Type type,
                                       JsonDeserializationContext jsonDeserializationContext) {
            String address;
            String dataType;
            Integer characters;
            String elements;
            String readWrite;
            NjTagRecord tag;
            try {
                JsonObject jsonObject = jsonElement.getAsJsonObject();

                address = jsonObject.get("name").getAsString();
                dataType = jsonObject.get("dataType").getAsString();
                // A blank characters value counts as 0, and any other value is read as an int, so
                // "" gives 0 and "20" gives 20.
                characters = jsonObject.get("characters").getAsString().isBlank() ?
                    0 : jsonObject.get("characters").getAsInt();
                elements = jsonObject.get("elements").getAsString();
                readWrite =  jsonObject.get("readWrite").getAsString();

                // The elements text is parsed into the dimension object, which then also carries
                // the character count.
                var dim = NjDimension.parse(elements);
                // Only STRING tags keep the count, so any other data type sent with characters 20
                // is stored with 0.
                if (CipDataType.STRING.name().equals(dataType)) {
                    var numChars = StringUtils.isBlank(String.valueOf(characters)) ? 0 : characters;
                    dim.setNumCharacters(numChars);
                } else {
                    dim.setNumCharacters(0);
                }

                tag = new NjTagRecord(address, dataType, dim, readWrite);

            } catch (JsonParseException e) {
                return null;
            }
            return tag;
        }

        @Override
        public JsonElement serialize(NjTagRecord tag, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject tagJson = new JsonObject();

            tagJson.addProperty("name", tag.getAddress());
            tagJson.addProperty("dataType", tag.getDataType());
            tagJson.addProperty("characters", tag.getDimensions().getNumCharacters());
            // Square brackets are stripped from the element count, so [10] becomes 10.
            tagJson.addProperty("elements", removeArrayBrackets(tag.getNumElements()));
            tagJson.addProperty("readWrite", tag.getReadWrite());
            return tagJson;
        }

        private String removeArrayBrackets(String value) {
            return value.replace("[", "").replace("]", "");
        }
    }
}
