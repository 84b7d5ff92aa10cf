/*
 * Defines the device settings as nested records whose annotations drive the configuration form,
 * together with a DEFAULT instance, a validate pass and a JSON upgrade. validate first reports
 * null sections, then runs each non-null section's own private validate, then checks one rule that
 * spans two sections. upgrade works on raw JSON before it becomes a record. It stamps the current
 * version, folds the legacy forceSecureConnection flag into secureConnectionMode and fills in a
 * missing requestOptimization section.
 */
package com.garvozo.ignition.drivers.siemens;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Hidden;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Maximum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.web.nav.FormFieldType;

import java.time.Duration;
import java.util.Optional;

public record SiemensDeviceConfig(
        Connectivity connectivity,
        DeviceSettings deviceSettings,
        @FormCategory("REQUEST OPTIMIZATION")
        RequestOptimization requestOptimization,
        Advanced advanced,
        @Hidden @DefaultValue("3")
        int configVersion
) {
    /**
     * upgrade writes this value into every JSON object it receives, and it matches the hidden
     * configVersion default of 3.
     */
    public static final int CONFIG_VERSION = 3;

    public static final SiemensDeviceConfig DEFAULT = new SiemensDeviceConfig(
            new Connectivity(
                    "",
                    102,
                    Duration.ofSeconds(30)
            ),
            new DeviceSettings(
                    DeviceType.S7_1200,
                    AddressType.SYMBOLIC,
                    0,
                    0
            ),
            new RequestOptimization(5),
            new Advanced(
                    false,
                    SecureConnectionMode.PREFERRED,
                    null
            ),
            CONFIG_VERSION
    );

    @SuppressWarnings("NullAway")
    public void validate(ValidationErrors.Builder errors) {
        errors
                .requireNotNull("connectivity", connectivity)
                .requireNotNull("deviceSettings", deviceSettings)
                .requireNotNull("requestOptimization", requestOptimization)
                .requireNotNull("advanced", advanced);

        // Each section is validated only when non-null, so a missing section yields the
        // requireNotNull error above rather than a NullPointerException.
        if (connectivity != null)
            connectivity.validate(errors);

        if (deviceSettings != null)
            deviceSettings.validate(errors);

        if (requestOptimization != null)
            requestOptimization.validate(errors);

        if (advanced != null)
            advanced.validate(errors);

        if (advanced != null && deviceSettings != null) {
            // REQUIRED together with ABSOLUTE fails this check, while PREFERRED with ABSOLUTE, or
            // REQUIRED with SYMBOLIC, passes.
            boolean secureRequired = SecureConnectionMode.REQUIRED == advanced().secureConnectionMode();
            boolean isAbsolute = AddressType.ABSOLUTE == deviceSettings().addressType();

            errors.check(!secureRequired || !isAbsolute,
                    "Secure Connection Mode cannot be REQUIRED when using absolute addressing.");
        }
    }

    public record DeviceSettings(
            @FormCategory("DEVICE SETTINGS")
            @Label("Device Type *")
            @FormField(FormFieldType.SELECT)
            @Required
            DeviceType deviceType,

            @FormCategory("DEVICE SETTINGS")
            @Label("Address Type *")
            @FormField(FormFieldType.SELECT)
            @Required
            AddressType addressType,

            @FormCategory("DEVICE SETTINGS")
            @Label("Rack Number *")
            @FormField(FormFieldType.NUMBER)
            @DefaultValue("0")
            @Maximum("7")
            @Minimum("0")
            int rack,

            @FormCategory("DEVICE SETTINGS")
            @Label("Slot Number *")
            @FormField(FormFieldType.NUMBER)
            @DefaultValue("0")
            @Maximum("31")
            @Minimum("0")
            int slot
    ) {
        @SuppressWarnings("NullAway")
        private void validate(ValidationErrors.Builder errors) {
            // S7-300 and S7-400 devices may only use absolute addressing, so S7_300 with SYMBOLIC
            // is rejected while every other device type passes that check. The rack and slot
            // bounds repeat the annotation limits in code.
            errors
                    .requireNotNull("deviceSettings.deviceType", deviceType)
                    .requireNotNull("deviceSettings.addressType", addressType)
                    .check(
                            (deviceType != DeviceType.S7_300 && deviceType != DeviceType.S7_400) || (addressType == AddressType.ABSOLUTE),
                            "If connecting to an S7-300 or S7-400, the address type must be ABSOLUTE"
                    )
                    .checkField(rack >= 0 && rack <= 7, "deviceSettings.rack", "Rack must be between 0 and 7")
                    .checkField(slot >= 0 && slot <= 31, "deviceSettings.slot", "Slot must be between 0 and 31");
        }
    }

    public record Connectivity(
            @FormCategory("CONNECTIVITY")
            @FormField(FormFieldType.TEXT)
            @Label("Hostname *")
            @Required
            @Description("Hostname/IP address of the device.")
            String hostname,

            @FormCategory("CONNECTIVITY")
            @Label("Port *")
            @FormField(FormFieldType.NUMBER)
            @Maximum("65535")
            @Minimum("1")
            @DefaultValue("102")
            @Description("Port to connect to.")
            int port,

            @FormCategory("CONNECTIVITY")
            @Label("Timeout *")
            @FormField(FormFieldType.NUMBER)
            @DefaultValue("30000")
            @Description("Maximum amount of time to wait for a response in milliseconds.")
            Duration timeout
    ) {
        @SuppressWarnings("NullAway")
        private void validate(ValidationErrors.Builder errors) {
            // A null timeout is reported by requireNotNull and skipped by the range check.
            // Otherwise the timeout must be from 1 ms to Integer.MAX_VALUE ms (about 24.8 days),
            // the range that fits the int cast in SiemensDevice. A zero or sub-millisecond
            // duration gives toMillis 0 and is rejected.
            errors
                    .requireNotBlank("connectivity.hostname", hostname)
                    .requireNotNull("connectivity.timeout", timeout)
                    .checkField(port >= 1 && port <= 65535, "connectivity.port", "Port must be between 1 and 65535")
                    .checkField(timeout == null || (timeout.toMillis() >= 1 && timeout.toMillis() <= Integer.MAX_VALUE), "connectivity.timeout", "Timeout must not be negative and must be less than 24 days");
        }
    }

    public record RequestOptimization(
            @FormCategory("REQUEST OPTIMIZATION")
            @Label("Write Priority Ratio *")
            @FormField(FormFieldType.NUMBER)
            @DefaultValue("5")
            @Minimum("1")
            @Maximum("10")
            @Description("The number of write requests to execute for every read request when an abundance of both types are queued up for execution.")
            int writePriorityRatio
    ) {
        private void validate(ValidationErrors.Builder errors) {
            // The bounds match the @Minimum and @Maximum annotations: 1 through 10, so 0 or 11 is
            // rejected.
            errors.checkField(writePriorityRatio >= 1 && writePriorityRatio <= 10, "requestOptimization.writePriorityRatio", "must be between 1 and 10");
        }

    }

    public record Advanced(
            @FormCategory("ADVANCED SETTINGS")
            @Label("Optimize Writes")
            @FormField(FormFieldType.CHECKBOX)
            @DefaultValue("false")
            boolean optimizeWrites,

            @FormCategory("ADVANCED SETTINGS")
            @Label("Secure Connection Mode")
            @Description("Controls how secure (TLS) connections are handled. REQUIRED: only use secure connections. PREFERRED: try secure first, fall back to unsecure. DISABLED: only use unsecure connections (useful for debugging with packet capture).")
            @FormField(FormFieldType.SELECT)
            @DefaultValue("PREFERRED")
            SecureConnectionMode secureConnectionMode,

            @FormCategory("ADVANCED SETTINGS")
            @Label("Password")
            @FormField(FormFieldType.SECRET)
            @DefaultValue("null")
            SecretConfig password
    ) {
        @SuppressWarnings("NullAway")
        private void validate(ValidationErrors.Builder errors) {
            // Only the mode is required. password may be null, as it is in DEFAULT, and
            // optimizeWrites is a primitive with nothing to check.
            errors.requireNotNull("advanced.secureConnectionMode", secureConnectionMode);
        }
    }

    // Legacy field name
    private static Optional<Boolean> getForceSecureConnection(JsonObject advanced) {
        try {
            // Any exception while reading the value becomes an empty result, which upgrade treats
            // as no legacy flag.
            return Optional.of(advanced.get("forceSecureConnection").getAsBoolean());
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    private static Optional<SecureConnectionMode> getSecureConnectionMode(JsonObject advanced) {
        try {
            // Matching is case-insensitive through toUpperCase, so "required" becomes REQUIRED. An
            // unknown name makes valueOf throw, the result is empty, and upgrade treats the mode
            // as unset.
            String mode = advanced.get("secureConnectionMode").getAsString();
            return Optional.of(SecureConnectionMode.valueOf(mode.toUpperCase()));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    public static JsonElement upgrade(JsonElement configJson) {
        // Anything other than a JSON object is returned unchanged. An object is edited in place,
        // and the same instance is returned.
        if (configJson instanceof JsonObject obj) {
            obj.addProperty("configVersion", CONFIG_VERSION);

            // A config with no advanced section gets no secureConnectionMode here.
            JsonObject advanced = obj.getAsJsonObject("advanced");
            if (advanced != null) {
                Optional<Boolean> forceSecure = getForceSecureConnection(advanced);
                // The legacy key is removed before the merge, so it never reaches the record,
                // whether or not it held a readable boolean.
                advanced.remove("forceSecureConnection");

                if (forceSecure.isPresent()) {
                    // Combine legacy forceSecureConnection with existing secureConnectionMode if present
                    Optional<SecureConnectionMode> existingMode = getSecureConnectionMode(advanced);
                    if (existingMode.isPresent()) {
                        // The stronger setting wins. forceSecure true always yields REQUIRED, and
                        // false keeps the existing mode: DISABLED plus false stays DISABLED, and
                        // PREFERRED plus true becomes REQUIRED.
                        switch (existingMode.get()) {
                            case REQUIRED:
                                // REQUIRED stays REQUIRED regardless of forceSecure value
                                advanced.addProperty("secureConnectionMode", "REQUIRED");
                                break;
                            case PREFERRED:
                                advanced.addProperty("secureConnectionMode",
                                        forceSecure.get() ? "REQUIRED" : "PREFERRED");
                                break;
                            case DISABLED:
                                advanced.addProperty("secureConnectionMode",
                                        forceSecure.get() ? "REQUIRED" : "DISABLED");
                                break;
                        }
                    } else {
                        // No existing mode, just use forceSecure
                        advanced.addProperty("secureConnectionMode",
                                forceSecure.get() ? "REQUIRED" : "PREFERRED");
                    }
                } else if (getSecureConnectionMode(advanced).isEmpty()) {
                    // With no legacy flag and no readable mode, including an unrecognised mode
                    // string, the default PREFERRED is written.
                    advanced.addProperty("secureConnectionMode", "PREFERRED");
                }
            }

            // A config without requestOptimization gets ratio 5, the same value as DEFAULT. An
            // existing section is left as it is.
            if (!obj.has("requestOptimization")) {
                JsonObject ro = new JsonObject();
                ro.addProperty("writePriorityRatio", 5);
                obj.add("requestOptimization", ro);
            }
        }
        return configJson;
    }
}
