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
import java.util.Date;

/**
 * The licensing state of the platform or of a module, as evaluated by the gateway's license manager: running in
 * trial ({@link TrialLicenseState}), covered by an activated license ({@link ActivatedLicenseState}), free of
 * charge ({@link FreeLicenseState}) or not allowed to run ({@link InvalidLicenseState}).
 */
public abstract class LicenseState implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract LicenseMode getLicenseMode();

    /**
     * @return true if this is a trial state whose trial period has run out
     */
    public boolean isTrialExpired() {
        return false;
    }

    /**
     * @return when the trial period runs out, or null if this is not a trial state
     */
    public Date getTrialExpirationDate() {
        return null;
    }

    /**
     * @return the details of the activated platform license, or null if there is none
     */
    public LicenseDetails getPlatformLicense() {
        return null;
    }

    /**
     * @return the details of the activated license of the module, or null if there is none
     */
    public LicenseDetails getModuleLicense() {
        return null;
    }

    /**
     * Writes a state as a JSON object with its mode; reads it back into the matching state class.
     */
    public static class GsonAdapter implements JsonSerializer<LicenseState>, JsonDeserializer<LicenseState> {

        private static final String MODE = "mode";
        private static final String FREE = "free";
        private static final String TRIAL_EXPIRED = "trialExpired";
        private static final String TRIAL_EXPIRATION = "trialExpirationDate";
        private static final String PLATFORM_LICENSE = "platformLicense";
        private static final String MODULE_LICENSE = "moduleLicense";
        private static final String REASON = "reason";

        private final LicenseDetails.GsonAdapter detailsAdapter = new LicenseDetails.GsonAdapter();

        @Override
        public JsonElement serialize(LicenseState src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.addProperty(MODE, src.getLicenseMode().name());
            if (src instanceof FreeLicenseState) {
                object.addProperty(FREE, true);
            }
            if (src instanceof TrialLicenseState trial) {
                object.addProperty(TRIAL_EXPIRED, trial.isTrialExpired());
                object.addProperty(TRIAL_EXPIRATION, trial.getTrialExpirationDate().getTime());
            }
            if (src.getPlatformLicense() != null) {
                object.add(PLATFORM_LICENSE, detailsAdapter.serialize(src.getPlatformLicense(), LicenseDetails.class, context));
            }
            if (src.getModuleLicense() != null) {
                object.add(MODULE_LICENSE, detailsAdapter.serialize(src.getModuleLicense(), LicenseDetails.class, context));
            }
            if (src instanceof InvalidLicenseState invalid) {
                object.addProperty(REASON, invalid.getReason());
            }
            return object;
        }

        @Override
        public LicenseState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            LicenseMode mode = LicenseMode.valueOf(object.get(MODE).getAsString());
            return switch (mode) {
                case Trial -> new TrialLicenseState(
                    object.get(TRIAL_EXPIRED).getAsBoolean(),
                    new Date(object.get(TRIAL_EXPIRATION).getAsLong()));
                case Invalid -> new InvalidLicenseState(
                    object.has(REASON) && !object.get(REASON).isJsonNull() ? object.get(REASON).getAsString() : null);
                case Activated -> object.has(FREE)
                    ? FreeLicenseState.getSharedInstance()
                    : new ActivatedLicenseState(details(object, PLATFORM_LICENSE, context),
                        details(object, MODULE_LICENSE, context));
            };
        }

        private LicenseDetails details(JsonObject object, String member, JsonDeserializationContext context) {
            JsonElement element = object.get(member);
            return element == null || element.isJsonNull()
                ? null
                : detailsAdapter.deserialize(element, LicenseDetails.class, context);
        }
    }
}
