package com.garvozo.ignition.common.licensing;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * What a license grants to the platform (module id "") or to one module: the licensed major version and the terms
 * ({@link LicenseRestriction}s) of the license.
 */
public interface LicenseDetails extends Serializable {

    /**
     * Module id of the platform's license details.
     */
    String PLATFORM_MODULE_ID = "";

    /**
     * Term holding the expiration of a time-limited license (emergency or development), as
     * {@value #EXPIRES_FORMAT}.
     */
    String EXPIRES = "expires";

    String EXPIRES_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * @return the id of the licensed module, or "" for the platform
     */
    String getModuleId();

    /**
     * @return the licensed major version; {@link Integer#MAX_VALUE} for any version
     */
    int getVersion();

    /**
     * @return the terms of the license
     */
    List<LicenseRestriction> getLicenseDetails();

    /**
     * @return the value of the named term, or null if the license does not have it
     */
    default String getLicenseDetail(String name) {
        for (LicenseRestriction restriction : getLicenseDetails()) {
            if (restriction.getRestrictionName().equals(name)) {
                return restriction.getRestrictionValue();
            }
        }
        return null;
    }

    /**
     * @return true if the named term is present with the value "true"
     */
    default boolean checkFlag(String name) {
        return "true".equalsIgnoreCase(getLicenseDetail(name));
    }

    /**
     * @return the expiration of the license, if it is time-limited and the {@value #EXPIRES} term can be read
     */
    default Optional<Date> getExpirationDate() {
        String expires = getLicenseDetail(EXPIRES);
        if (expires == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(new SimpleDateFormat(EXPIRES_FORMAT).parse(expires));
        } catch (ParseException e) {
            return Optional.empty();
        }
    }

    /**
     * @return true for the platform's license details
     */
    default boolean isPlatformDetails() {
        return PLATFORM_MODULE_ID.equals(getModuleId());
    }

    /**
     * Writes details as {"moduleId": ..., "version": ..., "details": {name: value, ...}}; reads them back as
     * {@link LicenseDetailsImpl}.
     */
    class GsonAdapter implements JsonSerializer<LicenseDetails>, JsonDeserializer<LicenseDetails> {

        private static final String MODULE_ID = "moduleId";
        private static final String VERSION = "version";
        private static final String DETAILS = "details";

        @Override
        public JsonElement serialize(LicenseDetails src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.addProperty(MODULE_ID, src.getModuleId());
            object.addProperty(VERSION, src.getVersion());
            JsonObject details = new JsonObject();
            src.getLicenseDetails().forEach(r -> details.addProperty(r.getRestrictionName(), r.getRestrictionValue()));
            object.add(DETAILS, details);
            return object;
        }

        @Override
        public LicenseDetails deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            List<LicenseRestriction> restrictions = new ArrayList<>();
            JsonElement details = object.get(DETAILS);
            if (details != null && details.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : details.getAsJsonObject().entrySet()) {
                    restrictions.add(new LicenseRestriction(e.getKey(),
                        e.getValue().isJsonNull() ? null : e.getValue().getAsString()));
                }
            }
            return new LicenseDetailsImpl(
                object.get(MODULE_ID).getAsString(),
                object.get(VERSION).getAsInt(),
                restrictions);
        }
    }
}
